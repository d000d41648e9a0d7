/*
 * Backs a carousel of students. A search runs on a background task through StudentFacade, its
 * results replace the list, and a broadcast reports how many were found. After each search a table
 * maps the initial letter of each last name to the first position with that letter, which supports
 * letter-based jumps. getView binds the name text and, when photos are enabled and not suppressed
 * for scrolling, starts a StudentImageLoader for the row. An AsyncDrawable in the ImageView holds
 * a weak link to that loader so a recycled row can cancel or keep pending work, and decoded photos
 * are cached weakly by position in a map that is swapped for each new result set.
 */
package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.StudentCarouselItem;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.ui.VerticalTextView;
import com.selravan.plus360admin.util.BitmapHelper;
import com.selravan.plus360admin.util.PreferenceHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.util.StringUtils;

public class StudentAdapter extends ArrayAdapter<StudentCarouselItem> {
    /**
     * Broadcast action sent once per successful search, with the result count and whether the
     * search came from a scan as extras.
     */
    public static final String ACTION_SEARCH_COMPLETE = "com.selravan.plus360admin.adaptercom.selravan.plus360admin.adapter.StudentAdapter_ACTION_SEARCH_COMPLETE";

    public static final String EXTRA_NUMBER_OF_RESULTS = "com.selravan.plus360admin.adaptercom.selravan.plus360admin.adapter.StudentAdapter_EXTRA_NUMBER_OF_RESULTS";
    public static final String EXTRA_SEARCH_FROM_SCAN = "com.selravan.plus360admin.adaptercom.selravan.plus360admin.adapter.StudentAdapter_EXTRA_SEARCH_FROM_SCAN";

    private StudentFacade studentFacade;
    private Bitmap placeholder;
    /**
     * Decoded photos keyed by list position. They are held weakly so memory pressure can reclaim
     * them, and a new cache replaces them whenever the results are replaced.
     */
    private SparseArray<WeakReference<Bitmap>> bitmaps;
    /**
     * Position of the first student whose last name starts with each letter A to Z (slots 0 to
     * 25), or null where no student matches; filled by rebuildNameIndex.
     */
    private Integer[] studentPositions = new Integer[26];

    private boolean showImg;
    /**
     * When true, getView shows only the placeholder and starts no photo loads, so rows bound
     * during a scroll do no decoding work.
     */
    private boolean hideScrollingImages;

    public StudentAdapter(Context context, StudentFacade studentFacade) {
        super(context, 0);
        this.studentFacade = studentFacade;

        // Decoded once and shared by every row, both as the initial image and as the bitmap
        // wrapped by each AsyncDrawable.
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.student_placeholder);
        bitmaps = new SparseArray<WeakReference<Bitmap>>();
        showImg = new PreferenceHelper(context).getBoolean(R.string.pref_key_show_photos);
        hideScrollingImages = false;
    }

    /**
     * A scan search passes only the search term, and every field filter is null.
     */
    public void findStudentsFromScan(String searchTerm) {
        findStudents(true, searchTerm, null, null, null, null, null, null);
    }

    public void findStudents(String searchTerm, String firstName, String lastName,
                             String grade, String gender, String status, String houseTeam) {
        findStudents(false, searchTerm, firstName, lastName, grade, gender, status, houseTeam);
    }

    private void findStudents(final boolean searchFromScan, final String searchTerm, final String firstName, final String lastName,
                              final String grade, final String gender, final String status, final String houseTeam) {
        // The facade call runs off the UI thread, and onPostExecuteSuccess runs afterwards on the
        // UI thread, where the adapter's items are replaced.
        new ErrorHandlingAsyncTask<String, Void, List<StudentCarouselItem>>(getContext()) {
            @Override
            protected List<StudentCarouselItem> doInBackgroundAndCatchError(String... params) {
                return studentFacade.findStudents(searchTerm, firstName, lastName, grade, gender, status, houseTeam);
            }

            protected void onPostExecuteSuccess(List<StudentCarouselItem> studentCarouselItems) {
                // Items and the position-keyed bitmap cache are replaced together, because old
                // bitmaps would otherwise show for new students at the same positions. Loaders still
                // running for the old results keep writing to the old cache. The index is rebuilt
                // only after all adds, so it matches the new positions.
                clear();
                bitmaps = new SparseArray<WeakReference<Bitmap>>();
                for (StudentCarouselItem item : studentCarouselItems) {
                    add(item);
                }
                rebuildNameIndex();
                notifyDataSetInvalidated();

                Intent intent = new Intent(ACTION_SEARCH_COMPLETE);
                intent.putExtra(EXTRA_NUMBER_OF_RESULTS, studentCarouselItems.size());
                intent.putExtra(EXTRA_SEARCH_FROM_SCAN, searchFromScan);
                getContext().sendBroadcast(intent);
            }
        }.execute();
    }

    /**
     * Walks the items in list order and keeps only the first hit per letter, so each slot holds
     * the lowest position for its letter. Example: last names Adams, Baker, Brown give slot 0 = 0
     * and slot 1 = 1, and every other slot stays null.
     */
    private void rebuildNameIndex() {
        Arrays.fill(studentPositions, null);
        for (int i =0 ; i < getCount() ; i++) {
            StudentCarouselItem student = getItem(i);
            int letterIndex = getLetterIndexForName(student.getLastName());
            if (studentPositions[letterIndex] == null) {
                studentPositions[letterIndex] = i;
            }
        }
    }

    /**
     * Returns null for a letter that no student's last name starts with; a letterIndex outside 0
     * to 25 throws ArrayIndexOutOfBoundsException.
     */
    public Integer getStudentIndexForLetterIndex(int letterIndex) {
        return studentPositions[letterIndex];
    }

    /**
     * Maps the first character of the trimmed, upper-cased name to 0 to 25 by subtracting 'A'
     * (65). Example: "smith" becomes "SMITH", and 'S' is 83, so the index is 18. Characters below
     * 'A', such as digits, clamp to 0, and characters above 'Z' clamp to 25. An empty or all-blank
     * name makes codePointAt throw.
     */
    private static int getLetterIndexForName(String name) {
        name = name.trim().toUpperCase(Locale.ENGLISH);
        int letterIndex = name.codePointAt(0) - 65;
        if (letterIndex > 25) letterIndex = 25;
        if (letterIndex < 0) letterIndex = 0;
        return letterIndex;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BitmapHelper bitmapHelper = new BitmapHelper(getContext());

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.carousel_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.studentImageView);
            holder.textView = (VerticalTextView) convertView.findViewById(R.id.studentTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StudentCarouselItem item = getItem(position);

        // Builds "Last, First" and appends the middle name only when it has non-whitespace text,
        // giving "Last, First Middle".
        StringBuilder displayString = new StringBuilder();
        displayString.append(item.getLastName());
        displayString.append(", ");
        displayString.append(item.getFirstName());
        if (StringUtils.hasText(item.getMiddleName())) {
            displayString.append(" ");
            displayString.append(item.getMiddleName());
        }

        holder.textView.setText(displayString.toString());

        // A recycled row may still hold the AsyncDrawable from its previous binding. Its display
        // count is lowered only when it wraps something other than the shared placeholder, so
        // checkState never recycles the placeholder through this path.
        if (holder.imageView != null && holder.imageView.getDrawable() instanceof AsyncDrawable) {
            AsyncDrawable asyncDrawable = (AsyncDrawable) holder.imageView.getDrawable();
            if (asyncDrawable.getBitmap() != placeholder) {
                asyncDrawable.setIsDisplayed(false);
            }
        }
        // Resets to the placeholder before any load starts, so a reused row never shows the
        // previous student's photo while the new one decodes.
        holder.imageView.setImageBitmap(placeholder);

        String path = item.getImage();

        if (path != null && showImg && !hideScrollingImages) {
            // A new loader starts only when the view has no pending loader or has one for another
            // path. The AsyncDrawable is set before execute so that getStudentImageLoader finds
            // this loader at once.
            if (cancelPotentialWork(path, holder.imageView)) {
                final StudentImageLoader studentImageLoader = new StudentImageLoader(bitmapHelper,
                        bitmaps, path, new WeakReference<ViewHolder>(holder), position);

                AsyncDrawable asyncDrawable = new AsyncDrawable(getContext().getResources(),
                        placeholder, studentImageLoader);
                holder.imageView.setImageDrawable(asyncDrawable);
                asyncDrawable.setIsDisplayed(true);
                studentImageLoader.execute();
            }
        }
        return convertView;
    }

    /**
     * Returns true when a fresh load should start. A pending loader whose path is a different
     * String object is cancelled; a loader whose path is the same object keeps running, and the
     * method returns false. A view with no pending loader also yields true.
     */
    private static boolean cancelPotentialWork(String path, ImageView imageView) {
        final StudentImageLoader studentImageLoader = getStudentImageLoader(imageView);

        if (studentImageLoader != null) {

            if (studentImageLoader.path != path) {
                studentImageLoader.cancel(true);
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the loader through the view's current drawable. Once onPostExecute sets the real
     * bitmap, the drawable is no longer an AsyncDrawable, so this returns null.
     */
    private static StudentImageLoader getStudentImageLoader(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getStudentImageLoader();
            }
        }
        return null;
    }

    public boolean isShowImg() {
        return showImg;
    }

    public void setShowImg(boolean showImg) {
        this.showImg = showImg;
    }

    public boolean isHideScrollingImages() {
        return hideScrollingImages;
    }

    public void setHideScrollingImages(boolean hideScrollingImages) {
        this.hideScrollingImages = hideScrollingImages;
    }

    // Represents the view for an individual carousel item
    private static class ViewHolder {
        public ImageView imageView;
        public VerticalTextView textView;
    }

    // Background thread that loads the bitmap from storage
    private static class StudentImageLoader extends AsyncTask<Void, Void, Bitmap> {
        private BitmapHelper bitmapHelper;
        private SparseArray<WeakReference<Bitmap>> bitmaps;

        /**
         * Held weakly so a pending load does not keep a discarded row's view alive; if the
         * reference has been cleared, the task returns no bitmap.
         */
        private final WeakReference<ImageView> imageViewRef;

        private String path;

        /**
         * Key into the bitmaps map this loader was given. Because that map is replaced per result
         * set, a loader from an older search writes only to the older map.
         */
        private int position;

        public StudentImageLoader(BitmapHelper bitmapHelper, SparseArray<WeakReference<Bitmap>> bitmaps,
                                  String path, WeakReference<ViewHolder> viewHolderRef, int pos) {
            this.bitmapHelper = bitmapHelper;
            this.bitmaps = bitmaps;
            // The caller still holds the holder strongly while constructing the loader, so get()
            // is non-null here.
            imageViewRef = new WeakReference<ImageView>(viewHolderRef.get().imageView);
            this.path = path;
            position = pos;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {

            ImageView imageView = imageViewRef.get();
            if (imageView == null) {
                return null;
            }

            // A cached bitmap for this position that is still reachable and not recycled is
            // returned without decoding.
            WeakReference<Bitmap> bitmapEntry = bitmaps.get(position);
            if (bitmapEntry != null) {
                Bitmap b = bitmapEntry.get();
                if (b != null && !b.isRecycled()) {
                    return b;
                }
            }

            // Decodes at the ImageView's layout size, passing height before width to the helper.
            int height = imageView.getLayoutParams().height;
            int width = imageView.getLayoutParams().width;
            Bitmap result = null;
            try {
                // Skips decoding if the task was cancelled before this point; an IOException
                // leaves result null and caches nothing.
                if (!isCancelled()) {
                    result = bitmapHelper.loadBitmapFromPath(path, height, width);
                    bitmaps.put(position, new WeakReference<Bitmap>(result));
                }
            } catch (IOException e) {
                /* Do Nothing; Bitmap will not show anyway */
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's bitmap is dropped rather than shown.
            if (isCancelled()) {
                bitmap = null;
            }

            // The view is updated only when it still exists and its current AsyncDrawable points
            // back to this task, so a row already rebound to another student keeps its newer
            // image.
            ImageView imageView = imageViewRef.get();
            if (imageView != null && bitmap != null
                    && this == getStudentImageLoader(imageView) && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Placeholder drawable that links an ImageView to its pending loader through a weak reference
     * and counts how many times it has been marked displayed.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<StudentImageLoader> studentImageLoaderReference;

        private int mDisplayRefCount = 0;
        private boolean mHasBeenDisplayed = false;

        private AsyncDrawable(Resources res, Bitmap bitmap, StudentImageLoader studentImageLoader) {
            super(res, bitmap);
            studentImageLoaderReference = new WeakReference<StudentImageLoader>(studentImageLoader);
        }

        public StudentImageLoader getStudentImageLoader() {
            return studentImageLoaderReference.get();
        }

        /**
         * Raises the count on display and lowers it on release, then checks the state; the first
         * display sets mHasBeenDisplayed, so a drawable that was never shown is not torn down.
         */
        public void setIsDisplayed(boolean isDisplayed) {
            synchronized (this) {
                if (isDisplayed) {
                    mDisplayRefCount++;
                    mHasBeenDisplayed = true;
                } else {
                    mDisplayRefCount--;
                }
            }
            checkState();
        }

        /**
         * Once the count falls to zero after the drawable has been shown, and its bitmap is still
         * valid, the loader is cancelled and the wrapped bitmap is recycled.
         */
        private synchronized void checkState() {
            if (mDisplayRefCount <= 0
                    && mHasBeenDisplayed
                    && hasValidBitmap()) {
                getStudentImageLoader().cancel(true);
                getBitmap().recycle();
            }
        }

        private synchronized boolean hasValidBitmap() {
            Bitmap bitmap = getBitmap();
            return bitmap != null && !bitmap.isRecycled();
        }
    }
}
