package com.solnodor.typeface.listener;

/**
 * Item click callback.
 */
public interface IOnItemClickListener
{
    void onClickListener(int position);
}
