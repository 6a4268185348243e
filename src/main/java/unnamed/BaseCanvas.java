/*
 * Abstract FullCanvas subclass with no members of its own, which GameCanvas extends.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas {
}
