// Stand-in for the dreamwork library's ListDataCollection (no registry serves that library): a page
// of rows with its paging figures, all exposed to the runtime's Gson.
package org.dreamwork.util;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ListDataCollection<T> implements IDataCollection<T> {
    @Expose
    private int pageNo;
    @Expose
    private int pageSize;
    @Expose
    private int totalRows;
    @Expose
    private List<T> data;

    public void setPageNo (int pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize (int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalRows (int totalRows) {
        this.totalRows = totalRows;
    }

    public void setData (List<T> data) {
        this.data = data;
    }
}
