/*
 * Stand-in for JDeveloper's runtime class oracle.jdeveloper.layout.XYConstraints,
 * which is not served by any registry: the place and size of a component in an XYLayout.
 */
package oracle.jdeveloper.layout;

public class XYConstraints {

	int x;
	int y;
	int width;
	int height;

	public XYConstraints(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
