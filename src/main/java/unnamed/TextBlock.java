/*
 * Holds one laid-out line as a left-to-right row of TextElement pieces and reveals the pieces one
 * after another. addChild sums the widths and keeps the tallest height, never less than the font
 * height. advance steps every piece up to cursor and moves cursor on when the current piece
 * finishes, and draw paints pieces 0 to cursor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 文本块类
 * 
 * 管理一组文本片段
 **/
public final class TextBlock extends TextElement {
	// 状态
	private boolean done;

	// 布局
	private int cursor;
	private int totalWidth;
	private int totalHeight;
	private int pending;
	private int lastIndex;

	// 物件
	private Vector children;

	/**
	 * 构建文本块
	 */
	public TextBlock(RichText richText) {
		super(richText);
		done = false;
		cursor = 0;
		totalWidth = 0;
		totalHeight = 0;
		pending = 0;
		lastIndex = 0;
		children = null;

		children = new Vector();
		totalHeight = font.getHeight();
	}

	/**
	 * 获取完成状态
	 */
	public final boolean isFinished() {
		return done;
	}

	/**
	 * 获取高度
	 */
	public final int getHeight() {
		return totalHeight;
	}

	/**
	 * 获取宽度
	 */
	public final int getWidth() {
		return totalWidth;
	}

	/**
	 * 加入一个文本片段
	 */
	public final void addChild(TextElement child) {
		children.addElement(child);
		totalWidth += child.getWidth();
		if (totalHeight < child.getHeight()) {
			totalHeight = child.getHeight();
		}
		lastIndex = children.size() - 1;
	}

	/**
	 * 跳至动画完成状态
	 */
	public final void skipAll() {
		if (children.size() <= 0)
			return;

		// cursor jumps to the last piece and every piece is completed, but done stays false until
		// the next advance finds the last piece finished and sets it.
		cursor = lastIndex;

		for (int i = 0; i < children.size(); i++)
			((TextElement) children.elementAt(i)).skip();
	}

	/**
	 * 绘制全部文本内容
	 * 
	 * @param gfx
	 * @param x
	 * @param y
	 */
	public final void draw(Graphics gfx, int x, int y) {
		if (children.size() <= 0)
			return;

		int px = x;
		for (int i = 0; i <= cursor; i++) {
			((TextElement) children.elementAt(i)).draw(gfx, px, y);
			px += ((TextElement) children.elementAt(i)).getWidth();
		}
	}

	/**
	 * 推进已显示片段的动画，当前片段完成后显示下一片段
	 */
	public final void advance() {
		// An empty line, such as the blank line between two newlines, counts as finished on its
		// first advance.
		if (children.size() <= 0) {
			done = true;
			return;
		}

		for (int i = 0; i <= cursor; i++)
			((TextElement) children.elementAt(i)).advance();

		if (!done && ((TextElement) children.elementAt(cursor)).isFinished()) {
			cursor++;

			if (cursor > lastIndex) {
				cursor = lastIndex;
				done = true;
			}
		}
	}

	public final void skip() {
	}

}
