/*
 * Turns logical text into a visual-order string plus a table of where each user-perceived
 * character (segment) starts in that string. The constructor calls reorderBidi, which keeps
 * left-to-right text unchanged. For mixed text it puts runs into visual order, passes
 * right-to-left runs through RtlConverter and appends them segment by segment in reverse. The
 * offset table is dropped when every char is its own segment, and mapOffset then returns the index
 * itself. wrapInto cuts text into lines of at most max segments, preferring to break at spaces.
 * The static BreakIterator is shared by every instance and by wrapInto.
 */
package lib.shape;

import android.graphics.Path;
import android.graphics.Rect;

import java.text.Bidi;
import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * BIDI再配列済みの行モデル
 */
public class BidiLine {
    /** 論理順テキスト */
    public String text;
    /** 表示順テキスト（RTL行のみ異なる） */
    public String visualText;
    /** 分節数 */
    public int segmentCount;
    /** 分節→表示順テキスト内オフセット */
    public int[] segmentOffsets;
    /** 分節数分の配列 */
    public float[] glyphAdvances;
    /** 行の総幅 */
    public float textWidth;
    /** BIDI再配列が発生したか */
    public boolean reordered;
    /** segmentOffsetsが有効か */
    public boolean hasOffsets;
    public Rect bounds;
    public float ascent;
    public float descent;
    public float leading;
    public Path outline;
    public int flags;

    /** 文字境界の判定 */
    private static final BreakIterator breakIterator = BreakIterator.getCharacterInstance();

    /**
     * コンストラクタ（分節境界を解析する）
     */
    public BidiLine(String text) {
        this.text = text;
        int n = text.length();
        segmentCount = 0;
        // One slot per char is the most segments possible; the recorders stop at this capacity.
        segmentOffsets = new int[n];
        reordered = reorderBidi();
        // The table is kept only when some segment spans several chars. For example, "abc" gives 3
        // segments and no table, while e plus a combining mark gives 1 segment for 2 chars. Empty
        // text gives no table.
        if (segmentCount < n) {
            hasOffsets = true;
        } else {
            segmentOffsets = null;
            hasOffsets = false;
        }
        glyphAdvances = new float[segmentCount];
        textWidth = 0;
        reversedCache = null;
        bounds = new Rect();
        outline = new Path();
        ascent = 0f;
        descent = 0f;
        leading = 0f;
        flags = 0;
    }

    /**
     * コピーコンストラクタ
     */
    public BidiLine(BidiLine src) {
        text = src.text;
        visualText = src.visualText;
        segmentCount = src.segmentCount;
        if (src.segmentOffsets == null) {
            segmentOffsets = null;
        } else {
            int n = src.segmentOffsets.length;
            segmentOffsets = new int[n];
            // The offset and advance arrays are copied, so edits to one line do not reach the
            // other.
            System.arraycopy(src.segmentOffsets, 0, segmentOffsets, 0, n);
        }
        int cap = src.glyphAdvances.length;
        glyphAdvances = new float[cap];
        System.arraycopy(src.glyphAdvances, 0, glyphAdvances, 0, cap);
        textWidth = src.textWidth;
        reordered = src.reordered;
        hasOffsets = src.hasOffsets;
        reversedCache = src.reversedCache;
        bounds = new Rect(src.bounds);
        // A fresh Path is built and then set, so the copy never shares the source's outline object.
        outline = new Path();
        outline.set(src.outline);
        ascent = src.ascent;
        descent = src.descent;
        leading = src.leading;
        flags = src.flags;
    }

    /**
     * 分節インデックス→表示順テキスト内オフセット
     */
    public int mapOffset(int segIdx) {
        if (hasOffsets) {
            if (segIdx >= segmentCount) {
                // An index at or past the last segment maps to the end of visualText, so
                // mapOffset(i + 1) closes the last segment. For example, offsets [0,2,3] with
                // length 4 give mapOffset(3) = 4.
                return visualText.length();
            } else {
                return segmentOffsets[segIdx];
            }
        } else {
            return segIdx;
        }
    }

    /**
     * 逆順テキストのキャッシュ
     */
    public String reversedCache;

    public String getReversedText() {
        // The cache is filled once and reused until reversedCache is cleared.
        if (reversedCache == null) {
            if (hasOffsets) {
                StringBuilder sb = new StringBuilder();
                // Reverses segment order while keeping each multi-char segment intact; without a
                // table, plain StringBuilder reversal is used.
                for (int i = segmentCount - 1; i >= 0; i--) {
                    sb.append(visualText.substring(mapOffset(i), mapOffset(i + 1)));
                }
                reversedCache = sb.toString();
            } else {
                reversedCache = new StringBuilder(visualText).reverse().toString();
            }
        }
        return reversedCache;
    }

    /**
     * BIDI再配列
     * @return 再配列が発生した場合はtrue
     */
    private boolean reorderBidi() {
        if (text == null || text.length() == 0) {
            visualText = text;
            return false;
        }
        
        // The paragraph direction comes from the first strong character, defaulting to
        // left-to-right.
        Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            visualText = text;
            recordBreaks(text, 0);
            return false;
        }
        
        // RTLを含む場合のみ分割再構成
        int runCount = bidi.getRunCount();
        byte[] levels = new byte[runCount];
        Integer[] lvobj = new Integer[runCount];
        for (int i = 0; i < runCount; i++) {
            levels[i] = (byte)bidi.getRunLevel(i);
            lvobj[i] = i;
        }
        // Permutes the run indices in lvobj into visual order; levels stays indexed by logical
        // run.
        Bidi.reorderVisually(levels, 0, lvobj, 0, runCount);
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < runCount; i++) {
            int li = lvobj[i];
            int start = bidi.getRunStart(li);
            int end = bidi.getRunLimit(li);
            // An odd level marks a right-to-left run.
            int level = levels[li] & 1;
            if (level != 0) {
                // 奇数レベル（RTL）：変換してから文字単位で逆順に追加
                String part = text.substring(start, end);
                try {
                    part = lib.text.bidi.RtlConverter.convert(part);
                } catch (Throwable e) {
                    // If conversion throws, the unconverted run is used.
                    e.printStackTrace();
                }
                recordBreaksReversed(part, sb);
            } else {
                String part = text.substring(start, end);
                // Offsets are recorded against the current builder length before the append, so
                // they point into visualText.
                recordBreaks(part, sb.length());
                sb.append(part);
            }
        }
        visualText = sb.toString();
        return true;
    }

    /**
     * LTR区間の文字境界列を確定
     */
    private void recordBreaks(String part, int baseOffset) {
        int cap = segmentOffsets.length;
        breakIterator.setText(part);
        int prev = breakIterator.first();
        int curr = breakIterator.next();
        while (curr != BreakIterator.DONE) {
            if (segmentCount < cap) {
                // Only segment starts are recorded; for example, "ab" at base 5 gives 5 and 6.
                segmentOffsets[segmentCount++] = prev + baseOffset;
            }
            prev = curr;
            curr = breakIterator.next();
        }
    }

    /**
     * RTL区間を文字単位で逆順に追加しつつ境界列を確定
     */
    private void recordBreaksReversed(String mirrored, StringBuilder sb) {
        int cap = segmentOffsets.length;
        breakIterator.setText(mirrored);
        int curr = breakIterator.last();
        int prev = breakIterator.previous();
        while (prev != BreakIterator.DONE) {
            if (segmentCount < cap) {
                // The offset is taken before appending, so each entry marks where that segment
                // begins. For example, "xy" with builder length 3 appends "y" at 3 and then "x" at
                // 4.
                segmentOffsets[segmentCount++] = sb.length();
            }
            sb.append(mirrored, prev, curr);
            curr = prev;
            prev = breakIterator.previous();
        }
    }

    /**
     * 文字単位でスライスし、指定文字数を超える場合は空白で区切る
     */
    public static void wrapInto(ArrayList<BidiLine> out, String text, int max, boolean noAdjust) {
        // A max of zero or less returns the whole text as one line.
        if (max > 0) {
            int n = text.length();
            int[] pos = new int[n];
            boolean[] isEnd = new boolean[n];
            boolean isFirst = true;
            breakIterator.setText(text);
            int ps = breakIterator.first();
            int pe;
            int count = 0;
            for (pe = breakIterator.next(); pe != BreakIterator.DONE; ps = pe, pe = breakIterator.next()) {
                if (count < n) {
                    // pos holds the char offset of each segment, and isEnd marks segments that are
                    // a single space.
                    pos[count] = ps;
                    if (pe - ps == 1 && text.charAt(ps) == ' ') {
                        isEnd[count] = true;
                    } else {
                        isEnd[count] = false;
                    }
                    count++;
                }
            }
            int start = 0;
            while (start < count) {
                if (isEnd[start]) {
                    start++;
                    continue;
                }
                isFirst = false;
                // Leading spaces are skipped. Once the remaining segments fit in max, the loop
                // stops and the tail is added after it.
                if (count - start <= max) {
                    break;
                }
                int end;
                // Searches back from start + max for a space. For example, "aaa bbb ccc" with max
                // 5 finds the space at 3, giving "aaa", and resumes at 4.
                for (end = max + start; end > start && !isEnd[end]; end--){}
                if (end > start) {
                    // 空白が存在 -> 空白で区切る
                    out.add(new BidiLine(text.substring(
                            start < count ? pos[start] : n,
                            end < count ? pos[end] : n)));
                    start = end + 1;
                } else {
                    // 空白なし -> 最大文字数または次の空白で区切る
                    end = max + start;
                    // Without a space, noAdjust cuts at exactly max; otherwise the cut extends to
                    // the next space.
                    if (!noAdjust) {
                        while (end < count && !isEnd[end]) {
                            end++;
                        }
                    }
                    if (end < count) {
                        out.add(new BidiLine(text.substring(
                                start < count ? pos[start] : n,
                                end < count ? pos[end] : n)));
                        start = noAdjust ? end : end + 1;
                    } else {
                        out.add(new BidiLine(text.substring(start < count ? pos[start] : n)));
                        start = count;
                        break;
                    }
                }
            }
            if (start < count) {
                out.add(new BidiLine(text.substring(start < count ? pos[start] : n)));
            } else if (isFirst) {
                // Empty or all-space text still yields one line, holding a single space.
                out.add(new BidiLine(" "));
            }
        } else {
            out.add(new BidiLine(text));
        }
    }
}
