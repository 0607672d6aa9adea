/*
 * A BitmapDrawable whose bitmap is recycled once it has been marked in use at least once and is
 * then neither held nor referenced. The check runs, under the object's lock, after every release.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclableBitmapDrawable extends BitmapDrawable
{
	private boolean	held;
	private int		refCount;
	private int		index;
	private boolean	recyclable;
	
	public RecyclableBitmapDrawable(Resources res, Bitmap bitmap, int index)
	{
		super(res, bitmap);
		setHeld(false);
		this.index = index;
		this.refCount = 0;
		// Staying false until the first setInUse(true) keeps the constructor's setHeld(false) from
		// recycling a drawable that has never been used.
		this.recyclable = false;
	}
	
	private void recycleIfUnused()
	{
		if (recyclable && !held && refCount <= 0)
			ViewUtils.recycleBitmap(getBitmap());
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setHeld(boolean held)
	{
		synchronized (this) {
			this.held = held;
			if (!held)
				recycleIfUnused();
		}
	}
	
	public void setInUse(boolean isInUse)
	{
		synchronized (this)
		{
			if (isInUse)
			{
				recyclable = true;
				++refCount;
			} else {
				--refCount;
				recycleIfUnused();
			}
		}
	}
}
