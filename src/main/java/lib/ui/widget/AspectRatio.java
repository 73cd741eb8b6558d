/*
 * Computes a measured size that keeps a stored width:height ratio inside Android measure specs.
 * measure starts from View.getDefaultSize for each side. Only when both ratio parts are positive
 * does it adjust one or both sides, chosen by which spec modes are EXACTLY or AT_MOST. The result
 * goes into a single reused Size that every call returns.
 */
package lib.ui.widget;

import android.view.View;

public class AspectRatio {

    private int width;
    private int height;

    /**
     * Reused by every measure call, so a caller holding the returned Size sees it overwritten by
     * the next call.
     */
    private Size size = new Size();

    public void setAspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean hasRatio() {
        return width > 0 && height > 0;
    }

    @SuppressWarnings({"SuspiciousNameCombination", "IntegerDivisionInFloatingPointContext", "IntegerMultiplicationImplicitCastToLong"})
    protected Size measure(int widthMeasureSpec, int heightMeasureSpec) {

        // 默认尺寸
        int width = View.getDefaultSize(this.width, widthMeasureSpec);
        int height = View.getDefaultSize(this.height, heightMeasureSpec);

        if (hasRatio()) { // 自身有宽高比信息

            // If one of the width or height is determined by the aspect ratio, select the other
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

            // 宽高均精确
            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                // Cross-multiplying compares the ratios without division. For ratio 4:3 in an
                // exact 400x400 box, 1600 < 1200 is false and 1600 > 1200 is true, so height
                // becomes 3*400/4 = 300 and width stays 400. Equal ratios keep both default sizes.
                if (this.width * heightSpecSize < this.height * widthSpecSize) {
                    width = this.width * heightSpecSize / this.height; // 需要高度补齐
                } else if (this.width * heightSpecSize > this.height * widthSpecSize) {
                    height = this.height * widthSpecSize / this.width; // 需要宽度补齐
                }
            }
            else if (widthSpecMode == View.MeasureSpec.EXACTLY) { // 自身宽度已精确，设置高度
                // With only the width fixed, the height follows the ratio and is then capped by an
                // AT_MOST height limit. The cap changes the height alone.
                height = this.height * widthSpecSize / this.width; // 精确尺寸
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                }
            }
            else if (heightSpecMode == View.MeasureSpec.EXACTLY) { // 自身高度已精确，设置宽度
                width = this.width * heightSpecSize / this.height; // 精确尺寸
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                }
            }
            else { // 自身宽高都不是精确值
                // Neither side is exact, so the ratio numbers themselves are used as the size,
                // then shrunk to the height limit and then to the width limit, rescaling the other
                // side each time. Ratio 16:9 with AT_MOST 8 wide and 100 high gives 16x9, then
                // 8x(9*8/16 = 4).
                width = this.width;
                height = this.height;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    // Size is bigger than the max height.
                    width = this.width * heightSpecSize / this.height;
                    height = heightSpecSize;
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    // Size is bigger than the max width.
                    width = widthSpecSize;
                    height = this.height * widthSpecSize / this.width;
                }
            }
        }

        // 保存结果
        size.width = width;
        size.height = height;

        return size;
    }

    /**
     * Compares the exact stored pair, so 2:1 and 4:2 count as different.
     */
    public boolean matchesRatio(int width, int height) {
        return this.width == width && this.height == height;
    }

    //----------------------------------------------------------------------------------------------
    // 工具类

    static class Size {

        int width, height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
