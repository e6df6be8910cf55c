package bratenia.utils.notify;

import javafx.scene.Scene;

/** Something shown in a scene that tells its listeners when that scene changes. */
public interface SceneSource
{
    /** The current scene, or null. */
    Scene getScene();

    void addListener(SceneListener listener);

    void removeListener(SceneListener listener);
}
