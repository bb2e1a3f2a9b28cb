/*
 * Shows a fixed, hard-coded list of people and roles as a scrolling vertical list. onCreate builds
 * the list once and hands it to DeveloperAdapter; the RecyclerView then inflates rows through
 * ViewHolder and binds each entry's fields into the row's three text views.
 */
package com.milavio.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DeveloperActivity : AppCompatActivity() {

    /**
     * A null qq hides that row's qq line.
     */
    data class Developer(val name: String, val role: String, val qq: String? = null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer)

        /**
         * List order is display order; one name is a single space, so that row's name looks blank.
         */
        val developers = listOf(
            Developer("小明", "APP开发者", "10000001"),
            Developer("小红", "建群的", "10000002"),
            Developer("小刚", "Logo文字&主页大图创意提供者", "10000003"),
            Developer("小丽", "法律顾问", "10000004"),
            Developer("小华", "做人设的", "10000005"),
            Developer(" ", "群管理员兼客服", "10000006")
        )

        val recyclerView = findViewById<RecyclerView>(R.id.rvDevelopers)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = DeveloperAdapter(developers)
    }

    class DeveloperAdapter(private val list: List<Developer>) :
        RecyclerView.Adapter<DeveloperAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_developer, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val dev = list[position]
            holder.tvName.text = dev.name
            holder.tvRole.text = dev.role
            // Both branches set visibility because rows are recycled; otherwise a reused row could
            // keep a hidden qq line hidden.
            if (dev.qq != null) {
                holder.tvQq.text = "QQ: ${dev.qq}"
                holder.tvQq.visibility = View.VISIBLE
            } else {
                holder.tvQq.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int = list.size

        /**
         * Finds the three views once per inflated row, not on every bind.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvDevName)
            val tvRole: TextView = view.findViewById(R.id.tvDevRole)
            val tvQq: TextView = view.findViewById(R.id.tvDevQq)
        }
    }
}
