// Stand-in for androidx.media3.ui (not served here): a plain FrameLayout that holds the player
// and its resize mode; it draws no video.
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player

object AspectRatioFrameLayout {
    const val RESIZE_MODE_FIT = 0
    const val RESIZE_MODE_FILL = 3
    const val RESIZE_MODE_ZOOM = 4
}

open class PlayerView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    FrameLayout(context, attrs, defStyleAttr) {
    var useController = true
    var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    private var oynatici: Player? = null
    /** No surface: nothing is rendered. */
    val videoSurfaceView: View? = null

    fun setPlayer(player: Player?) { oynatici = player }
}
