/*
 * Lays out tab labels as rows of at most cols TextViews inside a RelativeLayout, each label paired
 * with a content view that is shown while that label is selected. init builds the rows and selects
 * the first tab. On the first draw, when the size is known, initTextViews sizes the labels by
 * character count and picks one shared text size, and refreshRowPositions stacks the rows with the
 * selected row at the bottom. Clicking another label swaps the highlight and content visibility,
 * moves its row to the bottom and notifies TabChangedEventListener objects with the old and new
 * flat indices.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiLineTabHeader extends RelativeLayout {
    /**
     * Label rows in creation order; the flat tab index is row × cols + column.
     */
    List<List<TextView>> rows;
    /**
     * Maps each label to the content view it shows or hides.
     */
    HashMap<TextView, View> tvLayout;
    /**
     * While true, the next onDraw runs initTextViews; setFirstOnDraw sets it again.
     */
    boolean firstOnDraw = true;
    Context context;
    TextView selectedTextView;
    int cols;
    int selectionColor;
    /**
     * Index in rows of the row that holds the selected label, which refreshRowPositions places
     * last.
     */
    int selectedRow;

    /**
     * A copy-on-write list lets a listener add or remove listeners while fireTabChangedEvent
     * iterates, since iteration walks a snapshot.
     */
    private List<TabChangedEventListener> listeners = new CopyOnWriteArrayList<>();

    public MultiLineTabHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // ViewGroups skip onDraw by default; enabling drawing is what lets the first-draw sizing
        // run.
        setWillNotDraw(false);
    }

    /**
     * texts and tvLayout are parallel arrays, and selectedTextViewIdx must name an existing label;
     * content views other than the selected one keep their current visibility.
     */
    public void init(int cols, String[] texts, View[] tvLayout, int selectedTextViewIdx, int selectionColor) {
        this.cols = cols;
        this.selectionColor = selectionColor;
        rows = new ArrayList<>();
        List<TextView> row = new ArrayList<>();
        this.tvLayout = new HashMap<>();

        OnClickListener textViewClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the already selected label changes nothing and fires no event.
                if (v == selectedTextView) {
                    return;
                }
				// The old index is read before selectedTextView changes and the new one after, so
				// the event carries both.
				int oldTabIdx = getSelectedTabIndex();
				TextView oldTextView = selectedTextView;
                TextView tv = (TextView) v;
                oldTextView.setBackgroundColor(Color.TRANSPARENT);
                tv.setBackgroundColor(selectionColor);
                MultiLineTabHeader.this.tvLayout.get(oldTextView).setVisibility(View.GONE);
                MultiLineTabHeader.this.tvLayout.get(tv).setVisibility(View.VISIBLE);
                selectedTextView = tv;
                // Set the new selectedRow.
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).contains(v)) {
                        selectedRow = i;
                        refreshRowPositions();
                        break;
                    }
                }

				int newTabIdx = getSelectedTabIndex();
				MultiLineTabHeader.this.fireTabChangedEvent(oldTabIdx, newTabIdx);
            }
        };

        int col = 0;
        for (int i = 0; i < texts.length; i++) {
            // A new row starts before a label is added once the current row holds cols labels, so
            // every row but the last is full: 7 labels with cols 3 give rows of 3, 3 and 1.
            if (col >= cols) {
                rows.add(row);
                row = new ArrayList<>();
                col = 0;
            }
            TextView tv = new TextView(context);
            tv.setText(texts[i]);
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            tv.setOnClickListener(textViewClickListener);
            row.add(tv);
            col++;
            addView(tv);
            this.tvLayout.put(tv, tvLayout[i]);
        }

        rows.add(row);

        // Select selectedRow
        int selectedTextViewRow = selectedRow = selectedTextViewIdx / cols;
        int selectedTextViewCol = selectedTextViewIdx % cols;
        selectedTextView = rows.get(selectedTextViewRow).get(selectedTextViewCol);
        selectedTextView.setBackgroundColor(selectionColor);
        this.tvLayout.get(selectedTextView).setVisibility(View.VISIBLE);

        refreshRowPositions();
    }

    // ==== EVENT HANDLING for TabChangedEvent
    public interface TabChangedEventListener {
        void handleTabChangedEvent(TabChangedEvent event);
    }

    public class TabChangedEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		
		public int oldIndex;
		public int newIndex;

        public TabChangedEvent(Object source, int oldIndex, int newIndex) {
            super(source);
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }
    }

    public synchronized void addTabChangedListener(TabChangedEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeTabChangedListener(TabChangedEventListener listener) {
        listeners.remove(listener);
    }

    public int getSelectedTabIndex() {
        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j < rows.get(i).size(); j++) {
                if (rows.get(i).get(j) == selectedTextView) {
                    return i * cols + j;
                }
            }
        }
        // 0 is also returned when the selected label is found in no row.
        return 0;
    }

    public List<List<TextView>> getRows() {
        return rows;
    }

    public void setFirstOnDraw() {
        firstOnDraw = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (firstOnDraw) {
            initTextViews();
            firstOnDraw = false;
        }
        super.onDraw(canvas);
    }

    private void initTextViews() {
        // Each row gets an equal share of the height; a zero result means there is no height yet,
        // and nothing is sized.
        int maxTextSize = getHeight() / rows.size();
        if (maxTextSize == 0) {
            return;
        }
        // Smaller text for a single row.
        if (rows.size() == 1) {
            // A single row uses 80% of its height, so 100 px becomes 80.
            maxTextSize *= 0.8f;
        }

        // Find the text size that fits into every textview
        int textSize = maxTextSize;
        // textSize is shared and only ever shrinks as labels are checked, so it ends as a size
        // that fit every label measured, row by row.
        for (int i = 0; i < rows.size(); i++) {
            List<TextView> row = rows.get(i);
            int left = 0;

            int textLength = 0;
            // Sum up the text lengths of the row.
            for (TextView tv : row) {
                textLength += tv.getText().length();
            }
            // Resize width() of textviews to their text length. Set text size.
            for (TextView tv : row) {
                // Each label's width splits the view width by character count: with texts of 2 and
                // 4 characters in a 600 px wide view the widths are 200 and 400, and leftMargin
                // accumulates so the labels sit side by side.
                int width = (int) (getWidth() * ((float) tv.getText().length() / textLength));

                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                p.leftMargin = left;
                p.width = width;

                tv.setLayoutParams(p);
                left += width;

                TextPaint paint = tv.getPaint();
                Rect r = new Rect();
                String s = (String) tv.getText();
                paint.setTextSize(textSize);
                paint.getTextBounds(s, 0, s.length(), r);
                // Make text smaller, if it is wider than the textview.
                while (r.width() >= width - 20) {
                    // Shrinks one step at a time until the text is narrower than its label minus
                    // 20 px.
                    paint.setTextSize(--textSize);
                    paint.getTextBounds(s, 0, s.length(), r);
                }
            }
        }

        // Adjust text sizes into rows
        for (int i = 0; i < rows.size(); i++) {
            List<TextView> row = rows.get(i);
            for (TextView tv : row) {
                // Applied to every label afterwards, because labels checked earlier were measured
                // at a larger size.
                tv.getPaint().setTextSize(textSize);
            }
        }

        refreshRowPositions();
    }

    /**
     * Gives each row the same height and stacks them, skipping selectedRow while walking in order
     * and putting it last. With 3 rows and selectedRow 0 the rows appear as 1, 2, 0 from top to
     * bottom; with selectedRow 1 they appear as 0, 2, 1.
     */
    private void refreshRowPositions() {
        int y = getHeight() / rows.size();
        if (y == 0) {
            return;
        }
        int h = 0;
        int j = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (j == selectedRow) {
                j++;
            }
            if (i == rows.size() - 1) {
                j = selectedRow;
            }
            List<TextView> row = rows.get(j);
            for (TextView tv : row) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                p.topMargin = h;
                p.height = y;
                tv.setLayoutParams(p);
            }
            h += y;
            j++;
        }
    }

    private void fireTabChangedEvent(int oldIndex, int newIndex) {
        TabChangedEvent event = new TabChangedEvent(this, oldIndex, newIndex);
        // Listeners run in registration order on the thread that handled the click.
        Iterator<TabChangedEventListener> i = listeners.iterator();
        while (i.hasNext()) {
            i.next().handleTabChangedEvent(event);
        }
    }
}
