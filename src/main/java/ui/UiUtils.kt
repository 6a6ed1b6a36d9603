package ui

import android.os.Looper
import android.widget.Toast
import com.lanlera.screenshot.MainApplication
import util.MainHandler

object UiUtils {
    fun showToast(text: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(MainApplication.getAppContext(), text, Toast.LENGTH_SHORT).show()
        } else {
            MainHandler.handler.post { showToast(text) }
        }
    }

    fun getString(resId: Int): String = MainApplication.getAppContext().getString(resId)
}
