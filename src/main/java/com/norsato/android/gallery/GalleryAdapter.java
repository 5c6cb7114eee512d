/*
 * Feeds a GridView from a list of GalleryItem objects. Items with a path show that path and a
 * formatted photo count; items without one show only a selected-count badge. Each cell bind calls
 * loadImage, which gives the cell's ImageView an AsyncDrawable that shows a shared placeholder and
 * weakly points at a new ThumbnailLoadTask. The task fetches the item's thumbnail through
 * BackgroundTask and shows it only if the ImageView still carries that task. cancelPotentialWork
 * uses the same link to cancel a recycled view's old task, or to keep one that is already loading
 * the same position.
 */
package com.norsato.android.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.plus.sweet.snap.camera.R;

import com.norsato.android.task.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	private static final String TAG = "GalleryAdapter";
	List<GalleryItem> items;
	LayoutInflater inflater;
	GridView gridView;
	Bitmap placeholderBitmap;
	Context context;
	/**
	 * Filled from a string resource in the constructor; getView falls back to "%d" if it is null,
	 * and the format always receives photoCount as its only argument.
	 */
	String countFormat = null;

	public GalleryAdapter(Context context, List<GalleryItem> items,
			GridView gridView) {
		this.items = items;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.gridView = gridView;

		// Decoded once here and shared by every AsyncDrawable this adapter creates.
		placeholderBitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.empty_photo);

		this.context = context;
		countFormat = context.getString(R.string.bp_gallery_photos);
	}

	/**
	 * Returns true when the caller should start a new load. Example: a view whose started task
	 * holds id 3, asked for id 7, has that task cancelled and gets true; asked for id 3 again, it
	 * gets false and the running task is kept.
	 */
	public static boolean cancelPotentialWork(long id, ImageView imageView) {

		ThumbnailLoadTask task = getThumbnailTask(imageView);

		if (task != null) {
			final long taskId = task.photoId;

			// photoId stays -1 until doInBackground runs, so a task that has not started yet is
			// always cancelled and replaced.
			if (taskId == -1 || taskId != id) {
				// Cancel previous task
				task.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Yields null for a null view, for a drawable that is not an AsyncDrawable (such as the plain
	 * bitmap set once a load finishes), or when the weakly held task is gone.
	 */
	private static ThumbnailLoadTask getThumbnailTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}

	/**
	 * The placeholder must be attached before execute, because onPostExecute and
	 * cancelPotentialWork find the task only through the view's current drawable. getView passes
	 * the grid position as id.
	 */
	public void loadImage(long id, ImageView imageView, GalleryItem item) {
		if (cancelPotentialWork(id, imageView)) {
			final ThumbnailLoadTask task = new ThumbnailLoadTask(imageView,
					item);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(
					context.getResources(), placeholderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(id);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, which is also the id that loadImage compares for recycled views.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {

		ViewHolder holder;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.gridview_item, null);
			holder = new ViewHolder();
			holder.pathView = (TextView) rowView.findViewById(R.id.textView_path);
			holder.countView = (TextView) rowView.findViewById(R.id.textViewCount);
			holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);

			holder.textContainer = rowView.findViewById(R.id.grid_item_text_container);
			holder.selectedCountView = (TextView) rowView.findViewById(R.id.textViewSelectedItemCount);

			// Recycled rows reuse these lookups through the tag instead of searching the layout
			// again.
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		String strPath = items.get(position).getPath();
		// Rows without a path hide the text block. The badge only switches between VISIBLE and
		// INVISIBLE, so it keeps its layout space when hidden.
		if (strPath == null || strPath.length() == 0) {
			if (holder.textContainer.getVisibility() == View.VISIBLE) {
				holder.textContainer.setVisibility(View.GONE);
			}

			if (items.get(position).selectedCount > 0) {
				holder.selectedCountView.setText(items.get(position).selectedCount + "");
				if (holder.selectedCountView.getVisibility() == View.INVISIBLE) {
					holder.selectedCountView.setVisibility(View.VISIBLE);
				}
			} else {
				if (holder.selectedCountView.getVisibility() == View.VISIBLE) {
					holder.selectedCountView.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (holder.textContainer.getVisibility() == View.GONE) {
				holder.textContainer.setVisibility(View.VISIBLE);
			}

			holder.pathView.setText(items.get(position).getPath());
			if (countFormat == null) {
				countFormat = "%d";
			}
			holder.countView.setText(String.format(countFormat, items.get(position).photoCount));


            // A recycled view may still show a badge from a pathless item, so path rows always
            // hide it.
            if (holder.selectedCountView.getVisibility() == View.VISIBLE) {
                holder.selectedCountView.setVisibility(View.INVISIBLE);
            }
		}
		// Runs on every bind, including recycled views; cancelPotentialWork decides whether a new
		// task is actually started.
		loadImage(position, holder.imageView, items.get(position));
		return rowView;
	}

	/**
	 * Shows the placeholder while loading and holds its task only weakly, so the drawable does not
	 * keep a finished or cancelled task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {

		private final WeakReference<ThumbnailLoadTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				ThumbnailLoadTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<>(
					task);
		}

		public ThumbnailLoadTask getTask() {
			return taskReference.get();
		}
	}

	class ThumbnailLoadTask extends
			BackgroundTask<Long, Void, Bitmap> {
		private GalleryItem item;
		private long photoId = -1;
		private final WeakReference<ImageView> imageViewRef;

		public ThumbnailLoadTask(ImageView imageView, GalleryItem item) {
			imageViewRef = new WeakReference<>(imageView);
			this.item = item;
		}

		@Override
		protected Bitmap doInBackground(Long... params) {
			// Recording the id here marks the task as started, which lets cancelPotentialWork keep
			// it when the same position is bound again.
			photoId = params[0];
			return item.getThumbnail();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A cancelled task's result is dropped even if the fetch finished.
			if (isCancelled()) {
				result = null;
			}
			if (imageViewRef != null && result != null && !result.isRecycled()) {
				final ImageView imageView = imageViewRef.get();
				final ThumbnailLoadTask thumbnailLoadTask = getThumbnailTask(imageView);
				// The view must still carry this task's AsyncDrawable. If it was rebound to
				// another position, a newer task owns it and this result is discarded.
				if (this == thumbnailLoadTask && imageView != null) {
					imageView.setImageBitmap(result);
				}
			}
		}
	}

	static class ViewHolder {
		TextView pathView;
		TextView countView;
        TextView selectedCountView;
		ImageView imageView;
        View textContainer;
	}
}
