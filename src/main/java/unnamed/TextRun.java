/*
 * Draws one piece of text in a single colour, showing only the characters from start up to
 * revealed, one more after each advance call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 文本片段类
 * 
 * 包含数据：<br>
 * 颜色 <br>
 * 文字内容<br>
 * 文字长度 尺寸 起点
 **/
public final class TextRun extends TextElement
{
    // 颜色
    private int color;

    // 文字内容
    private String text;

    /**
     * 构建文本片段
     */
    TextRun(RichText richText, String s, int c)
    {
        super(richText);
        color = c;
        text = null;

        text = s;
        length = text.length();

        // An empty run keeps width and height at 0, draws nothing and finishes on its first
        // advance.
        if(length > 0)
        {
            width = Util.textWidth(text);
            height = font.getHeight();
        }
    }

    /**
     * 绘制当前进度下的文本片段
     * 
     * @param gfx
     * @param x
     * @param y
     */
    public final void draw(Graphics gfx, int x, int y)
    {
        if(length <= 0)
            return;

        String s = text.substring(start, revealed);

        gfx.setColor(color);

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, that is 16 | 4.
        gfx.drawString(s, x, y, 20);
    }

    /**
     * 跳至动画完成状态
     */
    public final void skip()
    {
        revealed = start + length;
        finished = true;
    }

    /**
     * 逐个字符显示动画
     */
    final void advance()
    {
        if(finished)
            return;

        // For the text abc, revealed goes 1, 2, 3, and the third call sets finished.
        revealed++;

        if(revealed >= start + length)
        {
            revealed = start + length;
            finished = true;
        }
    }
}
