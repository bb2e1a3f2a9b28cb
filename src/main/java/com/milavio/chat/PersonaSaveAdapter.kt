/*
 * Lists personas as rows showing each name and description, taken from a copy of the map's entries
 * made at construction. Tapping a row passes its persona id to the apply callback, and tapping the
 * more icon passes it to the edit callback. Later changes to the source map don't show up until a
 * new adapter is built.
 */
package com.milavio.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * 人设列表：点击整行应用，点击右侧更多按钮编辑。
 */
class PersonaSaveAdapter(
    map: Map<String, PersonaInfo>,
    private val onApplyClick: (String) -> Unit,
    private val onEditClick: (String) -> Unit
) : RecyclerView.Adapter<PersonaSaveAdapter.ViewHolder>() {

    private val entries = map.entries.toList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvDesc: TextView = view.findViewById(R.id.tvDesc)
        val ivMore: ImageView = view.findViewById(R.id.ivMore)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_persona_save, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Listeners are set again on every bind, so a recycled row reports the id it currently
        // shows.
        val (id, info) = entries[position]
        holder.tvName.text = info.name
        holder.tvDesc.text = info.description
        holder.itemView.setOnClickListener { onApplyClick(id) }
        holder.ivMore.setOnClickListener { onEditClick(id) }
    }

    override fun getItemCount() = entries.size
}
