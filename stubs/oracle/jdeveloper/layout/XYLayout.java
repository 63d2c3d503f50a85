/*
 * Stand-in for JDeveloper's runtime class oracle.jdeveloper.layout.XYLayout,
 * which is not served by any registry: places each component at the x, y, width and
 * height of its XYConstraints (a width or height of 0 or less takes the preferred one).
 */
package oracle.jdeveloper.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class XYLayout implements LayoutManager2 {

	private final Map<Component, XYConstraints> constraints = new HashMap<>();

	public void addLayoutComponent(Component comp, Object constraint) {
		if (constraint instanceof XYConstraints) {
			constraints.put(comp, (XYConstraints) constraint);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private Rectangle bounds(Component comp) {
		XYConstraints c = constraints.get(comp);
		if (c == null) {
			return comp.getBounds();
		}
		Dimension preferred = comp.getPreferredSize();
		return new Rectangle(c.x, c.y, c.width > 0 ? c.width : preferred.width,
				c.height > 0 ? c.height : preferred.height);
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		for (Component comp : parent.getComponents()) {
			Rectangle r = bounds(comp);
			comp.setBounds(insets.left + r.x, insets.top + r.y, r.width, r.height);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		Rectangle all = new Rectangle();
		for (Component comp : parent.getComponents()) {
			all = all.union(bounds(comp));
		}
		return new Dimension(insets.left + all.x + all.width + insets.right,
				insets.top + all.y + all.height + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container parent) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container parent) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container parent) {
		return 0.5f;
	}

	public void invalidateLayout(Container parent) {
	}
}
