/*
 * Base for laid-out text pieces: a run of length characters, revealed from start up to revealed,
 * with the width and height TextBlock uses to place it. Each instance fetches the small bold
 * system font, which TextBlock also uses for its minimum line height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文字元素抽象基类
 **/
abstract class TextElement {
	// 动画相关
	protected int length;
	protected int width;
	protected int height;
	protected int start;
	protected int revealed;
	protected boolean finished = false;
	
	// 字体对象
	protected Font font;

	public TextElement(RichText richText) {
		length = 0;
		width = 0;
		height = 0;
		start = 0;
		revealed = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	abstract void draw(Graphics graphics, int x, int y);

	/**
	 * 跳过动画
	 */
	abstract void skip();

	/**
	 * 逐个字符显示动画
	 */
	abstract void advance();

	/**
	 * 获取完成状态
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * 获取宽度
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * 获取高度
	 */
	public int getHeight() {
		return height;
	}
}
