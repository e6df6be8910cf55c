package bratenia.ccma.files.pane;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import bratenia.utils.StringUtils2;
import bratenia.utils.files.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * An absolute {@link Path} and/or relative {@link Path}.
 */
class FileLocation implements Comparable {

  /**
   * Marker path used when the item is not under the files pane directory.
   */
  private static final Path invalidPath = Paths.get("adfsad");

  /**
   * The absolute path of the file or directory
   */
  private final Path absolutePath;

  /**
   * A path relative to the files pane directory.
   */
  private final Path relativePath;

  /**
   * True if the file represented is a directory and false otherwise.
   */
  private final boolean directory;

  /**
   * Constructor
   * 
   * @param item
   *          the item (non-null) for which the location is being represented.
   * @param filesPaneDir
   *          the root (parent) file system directory to which the item belongs.
   * @throws NullPointerException
   *           if any of the parameters are null.
   */
  FileLocation(Path item, Path filesPaneDir) {
    checkNotNull(item);
    checkNotNull(filesPaneDir);

    // Equality and hashing use this normalized absolute form, so a/./b and a/b are the same
    // location.
    absolutePath = item.toAbsolutePath().normalize();

    if (isUnder(filesPaneDir, item)) {
      relativePath = relativize(filesPaneDir, item);
    }
    else {
      relativePath = invalidPath;
    }

    // This checks the file system at construction time; later changes are not seen.
    directory = Files.isDirectory(item);
  }

  /**
   * Returns the absolute, normalized path.
   * 
   * @return an absolute, normalized path.
   */
  public Path getAbsolutePath() {
    return absolutePath;
  }

  /**
   * Returns the relative path in context of the open directory.
   * 
   * @return the relative path in context of the open directory.
   */
  public Path getRelativePath() {
    // Only locations inside the directory have a relative path; calling this on any other location
    // throws.
    checkState(relativePath != invalidPath, "cannot use filespane path for an invalid file: " + absolutePath);
    return relativePath;
  }

  /**
   * Returns true if the FileLocation points to a directory.
   * 
   * @return true if the file represented is a directory and false otherwise.
   */
  public boolean isDirectory() {
    return directory;
  }

  /**
   * Compare this location to some other location.<br>
   * <ul>
   * <li>When both file paths are under the open directory, the file paths are compared first on the basis of
   * tree-position and then on the basis of name.</li>
   * <li>When both file paths are outside the open directory, their absolute paths are compared.</li>
   * <li>When i.) one of the file path is under the context of file chooser's current directory and ii.) the other path
   * is not, the file path within the file chooser's current directory is considered smaller in comparison between the
   * two compared paths.</li>
   * </ul>
   * 
   * @return the value {@code 0} if this file path is equal to the other file path; a value less than {@code 0} if this
   *         file path is considered smaller in comparison to the other file path; and a value greater than {@code 0} if
   *         this file path is considered greater in comparison to the other file path.
   * @param other
   *          the other location to compare this location with.
   */
  public int compareLocation(FileLocation other) {
    checkNotNull(other);
    int result;
    if (equals(other)) {
      result = 0;
    }
    else {
      boolean thisRelativePathValid = relativePath != invalidPath;
      boolean thisRelativePathInvalid = !thisRelativePathValid;
      boolean otherRelativePathValid = other.relativePath != invalidPath;
      boolean otherRelativePathInvalid = !otherRelativePathValid;

      // A location relative to the open directory is smaller than one that is not.
      if (thisRelativePathInvalid && otherRelativePathValid) {
        // The other is relative and this is not. The other one is smaller.
        result = 1;
      }
      else if (thisRelativePathValid && otherRelativePathInvalid) {
        // This is relative and the other is not. This is smaller.
        result = -1;
      }
      else if (thisRelativePathInvalid && otherRelativePathInvalid) {
        // Neither is relative to the open directory; compare the absolute paths.
        result = StringUtils2.compareNatural(absolutePath.toString(),
          other.absolutePath.toString());
      }
      else {
        // Drill into each relative path and find the first difference.
        int firstLevelDiff = 0;
        Iterator iterThisRelative = relativePath.iterator();
        Iterator iterOtherRelative = other.relativePath.iterator();
        // A file's last name is its own name rather than a tree level, so only its parent folders
        // are counted. For a/b.txt there is one level; for the directory a/b there are two.
        int levelsThisRelative = directory ? relativePath.getNameCount() : relativePath.getNameCount() - 1;
        int levelsOtherRelative = other.directory ? other.relativePath.getNameCount() : other.relativePath
            .getNameCount() - 1;
        int minLevels = Math.min(levelsThisRelative, levelsOtherRelative);
        for (int i = 0; i < minLevels; i++) {
          Path thisItem = (Path) iterThisRelative.next();
          Path otherItem = (Path) iterOtherRelative.next();
          firstLevelDiff = StringUtils2.compareNatural(thisItem.toString(), otherItem.toString());
          if (firstLevelDiff != 0) // got a difference between the paths! return it
          {
            break;
          }
        }

        if (firstLevelDiff == 0) {
          // everything matches so far, so check which has more levels downward.
          if (levelsThisRelative == levelsOtherRelative) {
            // At equal depth, directories sort before files, and names are compared only between
            // two of the same kind.
            if (directory && !other.directory) {
              result = -1;
            }
            else if (!directory && other.directory) {
              result = 1;
            }
            else {
              result = StringUtils2.compareNatural(FileUtils.getFileNameOrSelf(relativePath)
                  .toString(), FileUtils.getFileNameOrSelf(other.relativePath).toString());
            }
          }
          else {
            // otherwise, return results based on available difference in depths.
            result = levelsThisRelative - levelsOtherRelative;
          }
        }
        else {
          result = firstLevelDiff;
        }
      }
    }
    return result;
  }

  /**
   * The string representation.
   * 
   * @return the string representation.
   */
  public String toString() {
    return "[ " + relativePath + " ]";
  }

  /**
   * Compare the locations for equality by their absolute paths.
   * 
   * @return true if the objects are equal and false otherwise.
   * @param obj
   *          the other object to compare for equality.
   */
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof FileLocation) {
      FileLocation otherItem = (FileLocation) obj;
      result = absolutePath.equals(otherItem.absolutePath);
    }
    return result;
  }

  /**
   * The object hash code.
   * 
   * @return the object hash code.
   */
  public int hashCode() {
    return absolutePath.hashCode();
  }

  /**
   * Returns the relativized path using the filespane directory.
   * 
   * @param fileChooserDir
   *          the current directory for the file chooser.
   * @param path
   *          the absolute path possibly underneath the file chooser's current directory.
   * @return the relative path (never null)
   * @throws NullPointerException
   *           unlike {@link Path}'s implementation, this method always requires a working directory.
   */
  private static Path relativize(Path fileChooserDir, Path path) {
    checkNotNull(fileChooserDir, "cannot use this method when the filespane dir is null!");
    Path absolutePath = path.toAbsolutePath();
    checkState(isUnder(fileChooserDir, absolutePath),
      absolutePath + " cannot be made relative to filespane dir: " + fileChooserDir);
    // The directory is normalized before relativizing, so /d/./ and /d give the same relative
    // path.
    return fileChooserDir.toAbsolutePath().normalize().relativize(absolutePath);
  }

  /**
   * Checks if the path is underneath the given directory.
   * 
   * @param cwd
   *          the directory to test against.
   * @param path
   *          the path (absolute or relative) to test.
   * @return true if the path is underneath the directory (e.g. {@code /home/user/file} would return true if the
   *         directory is {@code /home/user} and {@code /home/other/file} would return false if {@code /home/user} is
   *         the directory).
   */
  private static boolean isUnder(Path cwd, Path path) {
    checkNotNull(cwd);
    checkNotNull(path);
    boolean pathIsUnderTabsCwd = false;
    cwd = cwd.toAbsolutePath().normalize();
    // Starts at the parent, so the directory itself does not count as under itself.
    Path ancestor = path.toAbsolutePath().normalize().getParent();
    while (ancestor != null) {
      if (ancestor.equals(cwd)) {
        pathIsUnderTabsCwd = true;
        break;
      }
      else {
        ancestor = ancestor.getParent();
      }
    }
    return pathIsUnderTabsCwd;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int compareTo(Object obj) {
    return compareLocation((FileLocation) obj);
  }
}
