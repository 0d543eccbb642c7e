/*
 * A TableLayout whose cells are sized to an equal fraction of its width: onSizeChanged sets every
 * cell to width / sizedivide minus its horizontal margins, with a height 1.5 times that cell
 * width. Rows are built by calling addViewElement for each cell and then finishRow, and init or
 * setSizeDivide changes the split.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

public class MyTableLayout extends TableLayout {
    TableRow tempRow;
    int topMargin;
    /**
     * Number of equal cell widths across the table; 4 until init or setSizeDivide changes it.
     */
    private int sizedivide = 4;

    public MyTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int sizeDivide, int topMargin) {
        this.sizedivide = sizeDivide;
        this.topMargin = topMargin;
    }

    /**
     * Flattens the cells row by row; every child is cast to TableRow.
     */
    public List<View> getViewElements() {
        List<View> result = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            TableRow row = (TableRow) getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                result.add(row.getChildAt(j));
            }
        }
        return result;
    }

    /**
     * Appends to a pending row that is not yet in the table; the column index places the cell, and
     * the top margin comes from init.
     */
    public void addViewElement(View element, int column) {
        if (tempRow == null) {
            tempRow = new TableRow(getContext());
        }
        tempRow.addView(element);
        TableRow.LayoutParams p = (TableRow.LayoutParams) element.getLayoutParams();
        p.column = column;
        p.topMargin = topMargin;
        element.setLayoutParams(p);
    }

    /**
     * Must follow at least one addViewElement, since it adds the pending row, gives it a 20 px top
     * margin and clears it for the next row.
     */
    public void finishRow() {
        addView(tempRow);
        LayoutParams p = (LayoutParams) tempRow.getLayoutParams();
        p.topMargin = 20;
        tempRow.setLayoutParams(p);
        tempRow = null;
    }

    @Override
    public void setColumnCollapsed(int columnIndex, boolean isCollapsed) {
        super.setColumnCollapsed(columnIndex, isCollapsed);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The remainder of the integer division becomes right padding, so the cells fill the rest:
        // w = 1000 with sizedivide 3 gives cells of 333 px and 1 px of padding.
        int breitePass = w / sizedivide;
        int hinzuzufuegendesPadding = w - sizedivide * breitePass;
        setPadding(getPaddingLeft(), getPaddingTop(), hinzuzufuegendesPadding, getPaddingBottom());

        // Set width of the tablerow-elements
        for (int k = 0; k < getChildCount(); k++) {
            TableRow tr = (TableRow) getChildAt(k);
            for (int j = 0; j < tr.getChildCount(); j++) {
                View v = tr.getChildAt(j);
                TableRow.LayoutParams p = (TableRow.LayoutParams) v.getLayoutParams();
                // Margins come out of the cell's share, so each cell plus its margins spans
                // breitePass.
                p.width = breitePass - p.leftMargin - p.rightMargin;
                p.height = (int) (p.width * 1.5f);
                v.setLayoutParams(p);
            }
        }
        // Call isCollapsed and setCollapsed to recalculate the column sizes.
        post(new Runnable() {
            public void run() {
                setColumnCollapsed(1500, isColumnCollapsed(1500));
            }
        });
    }

    public void setSizeDivide(int sizeDivide) {
        // An unchanged value returns early; otherwise sizing reruns with the current size, as if
        // the size had changed.
        if (this.sizedivide == sizeDivide) {
            return;
        }
        this.sizedivide = sizeDivide;
        int w = getWidth();
        int h = getHeight();
        onSizeChanged(w, h, w, h);
    }
}
