/*
 * Subclasses AndroidX FileProvider unchanged, inheriting its content-URI file-sharing behaviour.
 */
package media.cybercloud.cyberclauth.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
