/*
 * Flattens a list of sections into the single position range a ListView-style BaseAdapter expects,
 * where each section may have a header and a footer. Subclasses supply section and row counts,
 * cell views and header and footer heights, and a header or footer takes a position only when its
 * height is nonzero. getCount, getView, isEnabled and indexPathOfPosition each walk the sections
 * in order using the same layout of header, then rows, then footer. They agree only while the
 * subclass gives the same answers between calls. Example: section 0 with a header, 2 rows and a
 * footer, then section 1 with only 3 rows, gives position 0 for the header, 1–2 for rows, 3 for
 * the footer and 4–6 for rows, so the count is 7.
 */
package com.brinono.swutils.UIComponents;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.brinono.swutils.DataUtils;
import com.brinono.swutils.R;

public abstract class GroupedAdapter extends BaseAdapter {
    /**
     * getView reads this to build placeholder header and footer views and to convert their dp
     * heights to pixels.
     */
    protected Context mContext;

    public abstract int numberOfSections();
    public abstract int numberOfRowsInSection(int section);
    public abstract View cellForRowAtIndexPath(int section, int row, View view, ViewGroup parent);
    public abstract Object getItem(int position);
    public abstract long getItemId(int position);

    /**
     * getView calls this only for a header position when it has no recycled view tagged for this
     * section; returning null makes getView use a flat gray placeholder.
     */
    public View headerForSection(int section) {
        return null;
    }
    public View footerForSection(int section) {
        return null;
    }
    //per input is dp
    public int heightOfHeaderForSection(int section) {
        // The default of zero leaves the section with no header position.
        return 0;
    }
    //per input is dp
    public int heightOfFooterForSection(int section) {
        return 0;
    }
    
    @Override
    public int getCount() {
        int sectionCount = numberOfSections();
        int numberOfRows = 0;
        // Each section adds its rows, plus one position for a header and one for a footer whose
        // height is not zero.
        for (int i = 0; i < sectionCount; i++) {
            numberOfRows += numberOfRowsInSection(i);
            if (heightOfHeaderForSection(i) != 0)
                numberOfRows++;
            if (heightOfFooterForSection(i) != 0)
                numberOfRows++;
        }
        return numberOfRows;
    }

    @Override
    final public View getView(int position, View convertView, ViewGroup parent) {
        int sectionCount = numberOfSections();
        // section_id and row_id stay -1 unless the position lands on a cell row; base counts the
        // positions used by earlier sections.
        int base = 0, section_id = -1, row_id = -1;
        for (int i = 0; i < sectionCount; i++) {
            int rows = numberOfRowsInSection(i);
            int header_height = heightOfHeaderForSection(i);
            int header_offset = header_height > 0 ? 1 : 0;
            int footer_height = heightOfFooterForSection(i);
            int footer_offset = footer_height > 0 ? 1 : 0;
            int base_value = base + header_offset;
            // positions of the first and last row of this section
            int firstRow, lastRow;
            firstRow = base_value;
            // An empty section gives lastRow = firstRow - 1, so no row matches and its footer, if
            // any, lands at firstRow.
            lastRow = base_value + rows - 1;
            // A header, when present, sits just before firstRow, which is position base.
            if (header_height > 0 && 
                position == base_value - 1) {
                // A recycled view is kept only when it is tagged as this section's header;
                // otherwise headerForSection is asked for one.
                if (convertView == null ||
                    convertView.getTag(R.id.SECTION_HEADER_IDENTIFIER) == null ||
                    !(convertView.getTag(R.id.SECTION_HEADER_IDENTIFIER).equals("header" + i))) {
                    convertView = headerForSection(i);
                    if (convertView == null) {
                        convertView = new View(mContext);
                        convertView.setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }
                    convertView.setTag(R.id.SECTION_HEADER_IDENTIFIER, "header" + i);
                }
                // The height is set again on every call, converted from dp to pixels, so a reused
                // view always takes this section's header height.
                AbsListView.LayoutParams ll = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DataUtils.DP2Pixel(this.mContext, header_height));
                convertView.setLayoutParams(ll);
                return convertView;
            } else if (footer_height > 0 && position == lastRow + 1) {
                if (convertView == null ||
                    convertView.getTag(R.id.SECTION_FOOTER_IDENTIFIER) == null ||
                    !(convertView.getTag(R.id.SECTION_FOOTER_IDENTIFIER).equals("footer" + i))) {
                    convertView = footerForSection(i);
                    if (convertView == null) {
                        convertView = new View(mContext);
                        convertView.setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }
                    convertView.setTag(R.id.SECTION_FOOTER_IDENTIFIER, "footer" + i);
                }
                AbsListView.LayoutParams ll = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DataUtils.DP2Pixel(this.mContext, footer_height));
                convertView.setLayoutParams(ll);
                return convertView;
            } else if (position >= firstRow &&
                       position <= lastRow) {
                section_id = i;
                row_id = position - firstRow;
                break;
            }           
            // Moves past this section's rows, header and footer; in the example base goes from 0
            // to 4 before section 1 is checked.
            base += rows;
            base += header_offset + footer_offset;
        }
        if (section_id >= 0 && row_id >= 0) {
            if (convertView != null && 
                (convertView.getTag(R.id.SECTION_HEADER_IDENTIFIER) != null ||
                 convertView.getTag(R.id.SECTION_FOOTER_IDENTIFIER) != null)) {
                //First system recycles a common view for header/footer, then
                //it may pass the recycled view back as a cell which cause bug.
                convertView = null;
            }
            return cellForRowAtIndexPath(section_id, row_id, convertView, parent);
        }
        // Reached when the position is past every section; the incoming convertView is returned
        // unchanged, which may be null.
        Log.e("Empty ConvertView", section_id + "," + row_id + "," + position);
        return convertView;
    }

    /**
     * Header, footer and past-the-end positions return false and only cell rows return true, found
     * by the same walk as getView.
     */
    @Override
    public boolean isEnabled(int position) {
        int sectionCount = numberOfSections();
        int base = 0;
        boolean enabled = false;
        for (int i = 0; i < sectionCount; i++) {
            int rows = numberOfRowsInSection(i);
            int header_height = heightOfHeaderForSection(i);
            int header_offset = header_height > 0 ? 1 : 0;
            int footer_height = heightOfFooterForSection(i);
            int footer_offset = footer_height > 0 ? 1 : 0;
            int base_value = base + header_offset;
            int firstRow, lastRow;
            firstRow = base_value;
            lastRow = base_value + rows - 1;
            if ((header_height > 0 && position == base_value - 1) ||
                (footer_height > 0 && position == lastRow + 1)) {
                enabled = false;
                break;
            } else if (position >= firstRow &&
                       position <= lastRow) {
                enabled = true;
                break;
            }
            base += rows;
            base += header_offset + footer_offset;
        }
        return enabled;
    }

    /**
     * Maps a flat position to {section, row}; in the example position 5 gives {1, 1}. Header,
     * footer and out-of-range positions all give {-1, -1}.
     */
    public int[] indexPathOfPosition(int position) {
        int sectionCount = numberOfSections();
        int base = 0;
        lookup:
        {
            int row_index[] = { -1, -1 };
            for (int i = 0; i < sectionCount; i++) {
                int rows = numberOfRowsInSection(i);
                int header_height = heightOfHeaderForSection(i);
                int header_offset = header_height > 0 ? 1 : 0;
                int footer_height = heightOfFooterForSection(i);
                int footer_offset = footer_height > 0 ? 1 : 0;
                int base_value = base + header_offset;
                int firstRow, lastRow;
                firstRow = base_value;
                lastRow = base_value + rows - 1;
                if ((header_height > 0 && position == base_value - 1) ||
                    (footer_height > 0 && position == lastRow + 1)) {
                    // Leaving the labelled block skips the return of row_index, so the method ends
                    // with a new {-1, -1}.
                    break lookup;
                } else if (position >= firstRow &&
                           position <= lastRow) {
                    row_index[0] = i;
                    row_index[1] = position - firstRow;
                    break;
                }
                base += rows;
                base += header_offset + footer_offset;
            }
            return row_index;
        }
        return new int[] {-1, -1};
    }

}
