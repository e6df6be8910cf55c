package bratenia.utils.notify;

import javafx.scene.Scene;

/** Hears that the scene of a view changed. */
@FunctionalInterface
public interface SceneListener
{
    /** @param scene the new scene, null when the view left its scene */
    void sceneChanged(Scene scene);
}
