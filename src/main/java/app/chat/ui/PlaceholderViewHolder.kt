/*
 * Holds a row view that the holder itself never binds or changes.
 */
package app.chat.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
