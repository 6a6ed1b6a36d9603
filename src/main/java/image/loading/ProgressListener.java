/*
 * Reports progress of one image load as current out of total.
 */
package image.loading;

import android.view.View;

public interface ProgressListener {
    void onProgressUpdate(String imageUri, View view, int current,int total);

}
