/*
 * Splits a string into lines no wider than a given width, each a TextBlock of coloured TextRun
 * pieces, and shows the lines a page at a time with a character-by-character reveal. setText lays
 * out all lines once; layoutFirstPage, showNextPage and showPrevPage then choose the page as the
 * line range startLine to endLine through setRange. In state 0, update reveals the page a line at
 * a time and draw paints lines up to lastVisible. After showAll, state 1 makes every page appear
 * complete, and draw paints the whole range. An inline <#ddd> tag colours the next run, and a tag
 * starting with </ is dropped.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 带格式文本渲染类
 * 
 * 该类支持多行文本输出（含自动换行）
 * 每类文本可独立设定显示颜色。UI会自动根据文本长度分层输出。
 * 该类同样支持特殊字符将文本更换为另一类颜色。
 * 动画效果。文本可按顺序呈现。
 **/
public class RichText {
	// 默认颜色
	private int marker;

	// 设置
	private int maxWidth;
	private int maxHeight;

	// 指针
	private int startLine;
	private int endLine;
	private int lastVisible;

	// 内容
	private String text;
	private Vector lines;
	private Font font;

	// 状态
	private int state;
	private boolean done;
	private boolean exhausted;

	// 动画更新计数器
	private int tick = 0;
	
	// 文本长度
	private int length;
	/**构建带格式文本
	 * @param s 文字内容
	 * @param a 显示宽度
	 * @param b 显示高度
	 **/
	public RichText(String s, int a, int b, int c) {
		// Colour given to every run that no tag recolours.
		marker = 41215;
		tick = 0;

		// 记录设置
		maxWidth = a;
		maxHeight = b;

		// 初始化内容
		startLine = -1;
		endLine = -1;
		lastVisible = 0;

		// 设定状态
		state = 0;
		done = false;
		exhausted = false;

		// 初始化内容
		length = 0;
		text = null;
		lines = null;
		// Runs are sized with Util.textWidth, while line heights come from the font each
		// TextElement fetches for itself.
		font = Util.font;
		
		// 设定文本
		setText(s);
	}
	
	/**设定显示文本
	 * 修改文本内容，继续UI显示
	 **/
	private void setText(String s)
	{
		// 空文本直接标记完成
		if( s == null || s.equals("") )
		{
			// lines stays null here; draw and update check for that and do nothing until reset
			// supplies text.
			done = true;
			exhausted = true;
			return;
		}
		
		// 记录文本
		text = s;
		length = text.length();
		
		lines = new Vector();
		
		// 创建新行
		newLine();
		
		// 分行
		layoutLines();
		
		// 格式化第一页
		layoutFirstPage();
	}
	
	/** 
	 * 数字传换
	 * 将字符型转化为对应的数字
	 * @param c 字符
	 * @return 返回对应的数字
	 */
	private static int parseDigit(char c)
	{
		// Accepts only '0' to '9'; any other character makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(new StringBuffer(String.valueOf(c)).toString());
	}
	
	/**绘制待显示内容
	 * @param g 绘制句柄
	 * @param x 相对于绘制句柄的横坐标
	 * @param y 相对于绘制句柄的纵坐标
	 */
	public final void draw(Graphics g, int x, int y, int anchor) {
		int spacer = 3;
		int py = y; // 绘制坐标

		TextBlock line = null;

		// Text that was null or empty has no lines to draw.
		if (lines == null)
			return;

		// 逐行绘制
		int end = state == 1 ? endLine : lastVisible;

		// In state 0 only lines up to lastVisible are painted, so later lines of the page appear
		// as update reaches them; each line goes 3 pixels below the previous line's height.
		for (int i = startLine; i <= end; i++) {
			line = (TextBlock) lines.elementAt(i);

			line.draw(g, x, py);
			py += line.getHeight() + spacer;
		}
	}
	
	/**
	 * 动画更新
	 */
	public final void update()
	{
		if( state == 1 )
			return;
		
		if( state != 0 || lines == null )
			return;
		
		// One reveal step every second call: tick 1 returns, and tick 2 resets to 0 and advances
		// every line from startLine to lastVisible.
		tick++;
		
		if( tick < 2 )
			return;
		
		tick = 0;
		
		for( int i = startLine; i <= lastVisible; i++ )
			((TextBlock) lines.elementAt(i)).advance();
		
		// When the newest visible line finishes, the next one starts revealing; past endLine,
		// lastVisible is held there and done is set.
		if(((TextBlock) lines.elementAt(lastVisible)).isFinished() )
		{
			lastVisible++;
			
			if( lastVisible > endLine )
			{
				lastVisible = endLine;
				done = true;
			}
		}
	}

	/**
	 * 显示下一页；当前页未显示完时先直接完成当前页
	 */
	public final void showNextPage() {
		// 下一页
		if (exhausted || state != 1 && !done ) {
			// While the page is still revealing, or no page is left, the call only completes the
			// current page (in state 0) and returns; if pages remain, the next call turns the
			// page.
			if (state == 0) {
				done = true;
				updateRange(startLine, endLine);
			}
			return;
		}

		// 确保文本滚动
		if (state == 0)
			done = false;

		// 计算下一页首行
		int spacer = 3;

		// The page takes lines from endLine + 1 while their heights plus 3 pixels each stay within
		// maxHeight; with maxHeight 50 and 15-pixel lines, the sums run 18, 36, 54, so two lines
		// fit.
		int nextLine = endLine + 1;

		int start = 0;
		int runningHeight = 0;
		for (start = nextLine; start < lines.size(); start++) {
			runningHeight += ((TextBlock) lines.elementAt(start)).getHeight() + spacer;

			if (runningHeight > maxHeight)
				break;
		}

		// 应对特殊情况，至少显示一整行
		if(start - 1 < nextLine )
			start = nextLine + 1;

		// 记录当前页面
		setRange(nextLine, start - 1);

		// exhausted is set once the page reaches the last line, so later calls only complete this
		// page.
		if (start - 1 >= lines.size() - 1)
			exhausted = true;
	}
	
	/**
	 * 显示上一页
	 */
	public final void showPrevPage() {
		// 前一页
		if (startLine <= 0)
			return;

		// 自页面起始处回退
		int spacer = 3;

		int start = 0;
		int runningHeight = 0;
		for (int nextLine = startLine - 1; nextLine >= 0; nextLine--) {
			runningHeight += ((TextBlock) lines.elementAt(nextLine)).getHeight() + spacer;

			if (runningHeight > maxHeight) {
				start = nextLine + 1;
				break;
			}
		}

		// A line just above the page that overflows on its own still forms a one-line page.
		if (start > startLine - 1)
			start = startLine - 1;

		// 记录当前页面
		setRange(start, startLine - 1);

		// 进度指示
		exhausted = false;
	}

	/**
	 * 直接显示文本
	 */
	public final void showAll(int dir) {
		// 设定状态
		state = 1;

		// state 1 is never cleared, not even by reset, so setRange completes every later page as
		// soon as it is chosen.
		if (state == 1) {
			done = true;
			updateRange(startLine, endLine);
		}
		else 
			done = false;
	}

	/**
	 * 重载文本
	 */
	public final void reset(String s, int a, int b) {
		// 清除现有的行数信息
		if (lines != null)
			lines.removeAllElements();
		// startLine and endLine return to -1, so updateRange does nothing until setText sets the
		// first page; state and the default colour are kept.
		lines = null;

		// 重置指针
		text = null;
		done = false;
		exhausted = false;
		startLine = -1;
		endLine = -1;

		// 记录设置
		maxWidth = a;
		maxHeight = b;

		setText(s);
	}

	// 解析文本并自动分行
	private void layoutLines() {
		// 多种颜色支持
		final int DEFAULT_COLOR = marker;
		final char delimiter = '<';
		final char newline = '\n';
		
		// 转义标志
		final char controlChar = '#';
		final char escChar = '/';

		int color = DEFAULT_COLOR;
		
		// 逐个字符处理
		int idx = 0;
		
		String sub;
		TextRun line;
		
		while (idx < length) {
			// 检查特殊字符
			if (text.charAt(idx) == delimiter && idx + 2 < length) {
				char c = text.charAt(idx + 1);
				switch (c) {
				// 控制字符
				case controlChar:
					// 提取颜色字符串
					// 形式：<#ZZZ>
					// ZZZ为一个RGB颜色代码
					String str = text;
					// Each of the three digits fills one 4-bit field, so <#905> gives (9 << 8) |
					// (0 << 4) | 5 = 2309.
					idx += 2;
					color = (parseDigit(str.charAt(idx)) << 8) | (parseDigit(str.charAt(idx + 1)) << 4) | parseDigit(str.charAt(idx + 2));
					
					// 跳过控制字符
					while( idx < length && text.charAt(idx) != '>' )
						idx++;
					
					idx++;
					
					continue;
				// 恢复默认颜色
				case escChar:
					// 解析末尾，直接跳过结束字符
					while( idx < length && text.charAt(idx) != '>' )
						idx++;
					
					idx++;
					continue;
				default:
					// Any other character after '<' starts no tag, and the '<' is laid out as text.
					break;
				}
			}

			// 宽度计算
			int maxW = 0;
			// maxW is the room left on the current line; maxWidth 120 with 50 already used leaves
			// 70.
			int currentLine = (lines.size() - 1);	
			
			maxW = (lines.size() <= currentLine) ? 0 : maxWidth - ((TextBlock) lines.elementAt(currentLine)).getWidth();
			
			// 选取整行显示的文本
			int lineWidth = 0;
			int pos = idx;
			while( pos < length ) {
				// A '<' that could not start a tag is the first character of its run.
				if(text.charAt(pos) == delimiter && pos > idx || text.charAt(pos) == newline)
					break;

				// A run grows one character at a time until its width plus the width of '我'
				// reaches maxW, keeping one wide glyph of slack; with maxW 70 and '我' 12 wide, it
				// stops once the text so far is 58 wide.
				lineWidth = Util.textWidth(text.substring(idx, pos)) + font.charWidth('我');
				// 如果行宽已经达到，跳出
				if( lineWidth >= maxW )
					break;
				
				pos++;
			}
			
			sub = text.substring(idx, pos);
			
			// A run never crosses a newline or a possible tag, so a colour tag applies only up to
			// the next break, after which color returns to the default.
			line = new TextRun(this, sub, color);

			// 加入当前行
			((TextBlock) lines.elementAt(lines.size() - 1)).addChild(line);

			// 行宽已满，换行
			if (lineWidth >= maxW )
				newLine();

			// 重置颜色
			color = DEFAULT_COLOR;

			// 继续读取
			idx = pos;

			// 当前字符等于换行符，跳过并分行
			if (idx < length && text.charAt(idx) == newline) {
				newLine();
				idx++;
			}
		}
	}

	private TextBlock newLine() {
		TextBlock line = new TextBlock(this);
		lines.addElement(line);

		return line;
	}

	// 设定指针并更新所有显示范围内行的内容
	private void setRange(int start, int end) {
		// lastVisible goes back to the page's first line so the reveal restarts there; in state 1
		// the whole range is completed at once.
		startLine = start;
		lastVisible = start;
		endLine = end;

		if (state == 1)
			updateRange(startLine, endLine);
	}

	private void updateRange(int startLine, int endLine) {
		// Both bounds are -1 before the first page is set, so this does nothing then.
		if (startLine < 0 || endLine < 0)
			return;

		for (int i = startLine; i <= endLine; i++)
			((TextBlock) lines.elementAt(i)).skipAll();
	}

	// 格式化第一页以便完成初始化
	private void layoutFirstPage() {
		// 复位控制标记
		if (state == 0)
			done = false;

		// 第一页
		int start = 0;
		int spacer = 3;
		int runningHeight = 0;

		for (start = 0; start < lines.size(); start++) {
			runningHeight += ((TextBlock) lines.elementAt(start)).getHeight() + spacer;
			
			if ( runningHeight > maxHeight )
				break;
		}

		// A first line taller than maxHeight still forms a one-line page.
		if (start - 1 < 0)
			start = 1;

		setRange(0, start - 1);

		// 设定页面完成状态
		if (start - 1 >= lines.size() - 1)
			exhausted = true;
	}

    public RichText()
    {
    }

    /** 静态绘制函数 */
    public static void drawString(String s, int x, int y, int anchor, int color, Graphics g)
    {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
