// Stand-in for the vendored SuperToasts library (its source is not in this repository): the toast
// width AIUtility sets.
package cn.com.quararix.thirdpart.library;

public class Style {
	public int width;
}
