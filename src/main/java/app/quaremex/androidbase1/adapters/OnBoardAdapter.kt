/*
 * Onboarding adapter that inflates an image layout or a video layout depending on each item's
 * isVideo flag. Image items get their drawable set directly. Video items fade the player view in
 * and use zoom resizing, then pass the holder and item to videoHandler to handle playback.
 */
package app.quaremex.androidbase1.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.OnBoardActivity.OnBoardItem
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.OnBoardAdapter.OnBoardViewHolder
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView

class OnBoardAdapter(val context: Context, val list :List<OnBoardItem>, val videoHandler: (OnBoardViewHolder, OnBoardItem) -> Unit):RecyclerView.Adapter<OnBoardViewHolder>(){

    companion object {
        /**
         * These two view type ids only need to differ from each other.
         */
        private const val IMAGE = 22
        private const val VIDEO = 11
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnBoardViewHolder {
        return OnBoardViewHolder(
            LayoutInflater.from(context).inflate(
                if (viewType==VIDEO)R.layout.item_on_board_video else R.layout.item_on_board,
                parent,
                false
            )
        )
    }

    class OnBoardViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val imageView: ImageView = itemView.findViewById(R.id.on_board_image)

        /**
         * The nullable type lets one holder class serve layouts that lack this view, where
         * findViewById returns null.
         */
        val playerView: PlayerView? = itemView.findViewById<PlayerView?>(R.id.onboard_player_view)
    }

    /**
     * getOrNull makes an out-of-range position fall back to IMAGE instead of throwing.
     */
    override fun getItemViewType(position: Int) = if(list.getOrNull(position)?.isVideo == true) VIDEO else IMAGE
    override fun getItemCount() = list.size


    override fun onBindViewHolder(holder: OnBoardViewHolder, position: Int) {
        val item = list[position]
        if(!item.isVideo)holder.imageView.setImageResource(item.image)
        else{
            holder.playerView?.apply {
                // Animates to full opacity over 5000 ms each time a video page is bound.
                animate()?.alpha(1f)?.setDuration(5000)?.start()
                setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
            }

            videoHandler.invoke(holder, item)
        }
    }
}
