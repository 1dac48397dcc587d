package com.solnodor.typeface.listener;

/**
 * Item click callback. The shown code does no range check on position.
 */
public interface IOnItemClickListener
{
    void onClickListener(int position);
}
