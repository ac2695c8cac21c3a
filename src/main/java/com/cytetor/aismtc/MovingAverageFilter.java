/*
 * Keeps a sliding window of the most recent mSize values and a running sum, so compute returns
 * their mean without adding them up again; with an empty window compute gives NaN.
 */
package com.cytetor.aismtc;

import java.util.ArrayList;

public class MovingAverageFilter
{
	private ArrayList<Float>	mValues;
	private int		mSize;
	private float	sum = 0;

	MovingAverageFilter(int size)
	{
		mValues = new ArrayList<Float>();
		mSize = size;
	}

	/**
	 * Changing the window size discards all current values.
	 */
	public void setCount(int size)
	{
		mSize = size;
		clear();
	}

	public void add(Float value)
	{
		mValues.add(value);
		sum += value.floatValue();

		if(mValues.size() > mSize)
		{
			sum -= mValues.get(0).floatValue();
			mValues.remove(0);
		}
	}

	public float compute()
	{
		return sum / mValues.size();
	}

	public void	clear()
	{
		mValues.clear();
		sum = 0.0f;
	}
}
