package com.peldavo.peldavo.data;

import java.util.ArrayList;

/**
 * A server call that returns a list, loaded a page at a time.
 */
public abstract class ListMethod<T> extends Method {

    protected ArrayList<T> mList = new ArrayList<T>();
    protected int mLoaded = 0;
    protected int mCount = 0;
    protected boolean mRefreshing = false;

    public ArrayList<T> getList() {
        return mList;
    }

    public int getCount() {
        return mCount;
    }

    public abstract void loadMore();

    @Override
    public boolean isComplete() {
        return mCount == mList.size();
    }

    public void removeItem(int index) {
        mList.remove(index);
        mLoaded--;
        mCount--;
    }
}
