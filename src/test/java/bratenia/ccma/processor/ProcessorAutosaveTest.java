package bratenia.ccma.processor;

import static bratenia.ccma.processor.ProcessorJobsTest.await;
import static bratenia.ccma.processor.ProcessorJobsTest.drain;
import static bratenia.ccma.processor.ProcessorJobsTest.effects;
import static bratenia.ccma.processor.ProcessorJobsTest.onFx;
import static bratenia.ccma.processor.ProcessorJobsTest.savedEffects;

import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.effect.EffectHistory;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Processor's autosave heartbeat, on the spectrum ProcessorJobsTest opens, with autosave on. */
public class ProcessorAutosaveTest {

    @BeforeAll
    static void start() throws Exception {
        ProcessorJobsTest.start(true);
    }

    @Test
    void theHeartbeatSavesEachEditNotOnlyTheFirst() throws Exception {
        final Path autosaved = ProcessorJobsTest.dir.resolve("autosaved.cnx");
        onFx(() -> { ProcessorJobsTest.processor.getProcessorSettings().setFile(new DocumentState.DocumentFile(autosaved, false)); return null; });
        for (int edit = 0; edit < 2; edit++) { // a heartbeat that counts a save as failed stops all later ones
            onFx(() -> { ProcessorJobsTest.processor.getPipelineModule().reverseEffectAction.fire(); return null; });
            drain();
            final EffectHistory edited = effects();
            await(() -> edited.equals(savedEffects(autosaved)));
        }
    }
}
