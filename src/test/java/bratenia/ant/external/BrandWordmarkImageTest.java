/*
 * Checks two ways the wordmark image task stops the build. With no target file set, it fails with
 * an exact message. With every input set but the wordmark font unavailable, it fails and leaves
 * the target file present but empty.
 */
package bratenia.ant.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrandWordmarkImageTest
{
    @TempDir
    Path dir;

    /**
     * Each call gives a fresh task its own new Ant Project, so no test shares task or project
     * state with another.
     */
    private BrandWordmarkImage task()
    {
        final BrandWordmarkImage task = new BrandWordmarkImage();
        task.setProject(new Project());
        return task;
    }

    @Test
    void failsWithoutTargetFile()
    {
        final BuildException e = assertThrows(BuildException.class, () -> task().execute());
        assertEquals("targetfile attribute was not set.", e.getMessage());
    }

    /** Without the wordmark font the build stops instead of drawing with another font. */
    @Test
    void stopsTheBuildWhenTheWordmarkFontIsMissing() throws Exception
    {
        final Path input = dir.resolve("input.png");
        // A blank 64 by 32 RGB PNG is enough as the source image; x, y and size are passed as
        // strings, the way Ant attribute values arrive.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", input.toFile());
        final BrandWordmarkImage task = task();
        task.setSrcFile(input.toFile());
        task.setTargetFile(new File(dir.toFile(), "out.png"));
        task.setX("4");
        task.setY("20");
        task.setSize("12");
        final BuildException e = assertThrows(BuildException.class, task::execute);
        assertTrue(e.getMessage().contains("necessary font"), e.getMessage());
        // Files.size throws when the file is absent, so this asserts that out.png was created and
        // holds zero bytes, not that it was never made.
        assertEquals(0L, Files.size(dir.resolve("out.png")));
    }
}
