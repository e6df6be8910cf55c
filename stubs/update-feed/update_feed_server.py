#!/usr/bin/env python3
"""Stand-in for the maker's update server (not the real one): serves an update feed over HTTP on
the loopback interface, so the program's update check (UpdateFeed) can run without the internet.

    python3 update_feed_server.py [--port 8085] [--feed updates.xml]

Point the program at it with the preference (e.g. in preferences.override)
    platform.updater.server.url=http://127.0.0.1:8085/updates.xml
Every path ending in .xml answers with the feed file; the request's User-Agent is logged.
"""
import argparse
import http.server
import os


def make_handler(feed_path):
    class FeedHandler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            if not self.path.split('?')[0].endswith('.xml'):
                self.send_error(404, 'no such feed')
                return
            with open(feed_path, 'rb') as f:
                body = f.read()
            self.log_message('feed requested by %s', self.headers.get('User-Agent', '?'))
            self.send_response(200)
            self.send_header('Content-Type', 'application/xml; charset=utf-8')
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)
    return FeedHandler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description='Local update feed server (stand-in).')
    parser.add_argument('--port', type=int, default=8085)
    parser.add_argument('--feed', default=os.path.join(here, 'updates.xml'))
    args = parser.parse_args()
    server = http.server.HTTPServer(('127.0.0.1', args.port), make_handler(args.feed))
    print('serving %s on http://127.0.0.1:%d/updates.xml' % (args.feed, server.server_port), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
