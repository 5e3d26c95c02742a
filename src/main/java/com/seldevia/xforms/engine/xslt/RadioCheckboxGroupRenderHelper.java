package com.seldevia.xforms.engine.xslt;

/**
 * Rendering helper class for xforms default radio and check box group
 * 
 *
 */
public final class RadioCheckboxGroupRenderHelper
{
    
    /**
     * get Rows Count for specified xforms-radio-group or xforms-checkbox-group control
     * 
     * @param designRenderTag
     * @param optionCount
     * @param hasOtherItem
     * @return
     */
    public static int getRowsCount(String designRenderTag, int optionCount, boolean hasOtherItem)
    {
        // Any malformed tag, whether too few parts or text that is not a number, returns 0 rather
        // than throwing.
        try
        {
            // The tag has the form "rows,columns,flow", for example "auto,1,ttb".
            String[] values = designRenderTag.split(",");
            
            // if there is an "other" item, add 1 to the option list count
            int itemCount = hasOtherItem ? optionCount + 1 : optionCount; 
            
            // With auto rows, rows = ceil(items / columns); for example 7 items in 3 columns gives
            // 3 rows.
            if ("auto".equals(values[0])){
                // if number of column is set to auto,
                return (int)Math.ceil(itemCount / (double)Integer.parseInt(values[1]));
            } else if (values[2].equals("ttb")) {
                // if flow is top to bottom,
                return Integer.parseInt(values[0]) <= optionCount ? Integer.parseInt(values[0]) : optionCount;
            } else {
                // if flow is left to right 
                return getValidatedRowColumnCount(itemCount, Integer.parseInt(values[0]));
            }
        } catch (Exception e)
        {
            return 0;
        }
    }
    
    /**
     * get Column Count for specified xforms-radio-group or xforms-checkbox-group control
     * 
     * @param designRenderTag
     * @param optionCount
     * @param hasOtherItem
     * @return
     */
    public static int getColumnsCount(String designRenderTag, int optionCount, boolean hasOtherItem)
    {
        try
        {
            String[] values = designRenderTag.split(",");
            
            // if there is an "other" item, add 1 to the option list count
            int itemCount = hasOtherItem ? optionCount + 1 : optionCount; 
            
            // With auto columns, columns = ceil(items / rows); for example 7 items in 2 rows gives
            // 4 columns.
            if ("auto".equals(values[1])){
                // if number of row is set to auto
                return (int)Math.ceil(itemCount / ((double)Integer.parseInt(values[0])));
            } else if (values[2].equals("ltr")) {
                // if flow is left to right
                return Integer.parseInt(values[1]) <= optionCount ? Integer.parseInt(values[1]) : optionCount;
            } else {
                // if flow is top to bottom
                return getValidatedRowColumnCount(itemCount, Integer.parseInt(values[1]));
            }
        } catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * get radioGroup Constraints
     * 
     * @param designRenderTag
     * @return radio control global properties
     */
    public static String getRadioGroupConstraints(String designRenderTag)
    {
        // An empty tag defaults to a single column that flows top to bottom.
        if (designRenderTag == null || "".equals(designRenderTag))
        {
            // if not set, make design render tag auto,1,ttb
            designRenderTag = "auto,1,ttb";
        }
        return designRenderTag;
    }
    
    /**
     * get radio button orientation , left to right or top to bottom
     * 
     * @param designRenderTag
     * @return orientation
     */
    private static String getOrientation(String designRenderTag)
    {
        String[] values = designRenderTag.split(",");
        // split never returns null; tags with fewer than three parts are treated as left to right.
        if (values != null && values.length >= 3)
        {
            return values[2];
        } else
        { // default
          // left to
            // right(ltr)
            return "ltr";
        }
    }

    /**
     * get the row Or Column count
     * 
     * @description when we know the number of rows in a column, then we continue this in next column,
     * if there is more places left in the first column, we just put the smaller item count to the first
     * column 
     * 
     * @param itemCount
     *        the item count
     * @param rowOrColumnCount
     *        the specified row or column count
     * @return the Row or Column count
     */
    private static int getValidatedRowColumnCount(int itemCount, int rowOrColumnCount) {
        // Counts smaller than the square root of the item count are kept; larger ones are
        // rebalanced. For example, 10 items with 5 gives ceil(10/ceil(10/5)) = 5, and with 4 gives
        // ceil(10/3) = 4.
        if(rowOrColumnCount < Math.sqrt(itemCount)) {
            return rowOrColumnCount;
        }
        
        return (int)Math.ceil(itemCount / (Math.ceil(itemCount / (double)rowOrColumnCount)));
    }
    
    /**
     * get checkbox Group Constraints
     * 
     * @param designRenderTag
     * @return checkbox control global properties
     */
    public static String getCheckboxGroupConstraints(String designRenderTag)
    {
        // An empty tag defaults to a single row that flows left to right.
        if (designRenderTag == null || "".equals(designRenderTag))
        {
            // if not set, make design render tag 1,auto,ltr
            designRenderTag = "1,auto,ltr";
        }
        return designRenderTag;
    }

    /**
     * Get the index for current item
     * 
     * @param designRenderTag
     *        the design render tag
     * @param curRowIndex
     *        current row index, which is this row index in this radio group
     * @param curColIndex
     *        current column index, which is this column index in this radio group
     * @param totalRowCount
     *        total row count for this radio group
     * @param totalColCount
     *        total columns count for this radio group
     * @param itemCount
     *        how many items the xforms select/select1 has
     * @param hasOtherItem
     *        whether there is an "other" item
     * @return
     */
    public static int getItemIndex(String designRenderTag, int curRowIndex, int curColIndex, int totalRowCount, int totalColCount, int itemCount,
            boolean hasOtherItem)
    {
        // Row and column indexes here start at 1; the last column holds no item and gives 0.
        int index = 0;
        String orientation = getOrientation(designRenderTag);
        if ("ltr".equals(orientation))
        {
            // The row width is totalColCount - 1 because the last column is kept empty.
            index = curColIndex + (curRowIndex - 1) * (totalColCount - 1);
        }
        if ("ttb".equals(orientation))
        {
            index = curRowIndex + totalRowCount * (curColIndex - 1);
        }
        
        if (hasOtherItem)
        {
            // number of items in the last row (ltr) or last column (ttb)
            int groupItemCount = 0;
            
            // row index of the "other" item
            int startRowIndex = totalRowCount;

            // column index of the "other" item
            int startColIndex = totalColCount - 1;
            
            if ("ltr".equals(orientation))
            {
                // get current radio group item number, is in the last row
                startRowIndex = (int)Math.ceil((itemCount + 1) / (double) (totalColCount - 1));

                groupItemCount = (itemCount + 1 - (startRowIndex-1) * (totalColCount - 1));
                startColIndex = groupItemCount;
            }
            else if ("ttb".equals(orientation))
            {
            	startColIndex = (int)Math.ceil((itemCount + 1) / (double) (totalRowCount));
            	groupItemCount = (itemCount + 1 - (startColIndex-1) * totalRowCount);
                startRowIndex = groupItemCount;
            }
            
            // for trailing empty cells
            if( ( curRowIndex > startRowIndex && curColIndex >= startColIndex ) ||
                    (curRowIndex < startRowIndex && curColIndex == totalColCount) )
            {
                // 0 marks a trailing cell that should stay empty.
                index = 0;
            }
            
            if (curRowIndex == startRowIndex && curColIndex > startColIndex)
            {
                // -1 marks cells after the last item in its row or column, set apart from ordinary
                // empty cells.
                index = -1;
            }
        }
        else
        {
            if (index > itemCount || curColIndex == totalColCount)
            index = 0;
        }
        
        return index;
    }

}
