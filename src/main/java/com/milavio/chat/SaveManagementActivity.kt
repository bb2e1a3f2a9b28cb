/*
 * Manages personas and saved memories on one screen, and exports all personas to a user-chosen
 * JSON file. The persona list is an adapter built straight over PersonaManager.personaMap; after
 * any save or delete it is rebuilt from scratch, not patched. The memory list is read from
 * MemoryHelper once into a mutable list that the adapter and the edit dialog share, so each edit
 * writes to the helper and then changes that list in place. Applying a persona sets the current
 * id, can delete the chat history file first, and then closes the activity.
 */
package com.milavio.chat

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SaveManagementActivity : AppCompatActivity() {

    // 持有人设列表的 Adapter 引用
    private var personaAdapter: PersonaSaveAdapter? = null

    // 启动导出文件的回调
    private val exportPersonaLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) {
            // A null uri means the user left the file picker without choosing a file, so nothing
            // is written; the launcher is created as a property so that it is registered before
            // the activity starts, as the result API requires.
            exportPersonaFile(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_management)

        // This must follow setContentView, because initPersonaAdapter looks up the RecyclerView in
        // the inflated layout.
        initPersonaAdapter()

        findViewById<Button>(R.id.btnAddPersona).setOnClickListener {
            // A new persona gets a random UUID key and all-empty fields; the empty name is what
            // makes the dialog open in create mode, and nothing is stored until Save succeeds.
            val newId = java.util.UUID.randomUUID().toString()
            val newPersona = PersonaInfo("", "", "", "", "")
            showPersonaEditDialog(newId, newPersona)
        }

        val context = this

        // 初始化记忆列表
        val memHelper = MemoryHelper(context)
        val rvMemories = findViewById<RecyclerView>(R.id.rvMemoryList)

        rvMemories.layoutManager = LinearLayoutManager(context)

        // 获取数据并转换为 MutableList (方便点对点刷新)
        val memoryList = memHelper.getAllMemories().toMutableList()

        // 定义局部变量，方便在回调里引用
        lateinit var memAdapter: MemoryAdapter

        // memAdapter is lateinit so the click lambda can refer to it; the lambda only runs on a
        // click, after the assignment is done. memoryList is the same object the adapter reads, so
        // changing it and then calling notify updates the rows.
        memAdapter = MemoryAdapter(memoryList) { selectedContent ->
            // 1. 点击后，把“当前的 List”和“Adapter”传进去，用于刷新
            showEditDialog(memHelper, selectedContent, memoryList, memAdapter)
        }

        rvMemories.adapter = memAdapter

        val btnExport = findViewById<Button>(R.id.btnExportPersona)
        btnExport.setOnClickListener {
            // The suggested file name uses the current date in yyyy-MM-dd form with the default
            // locale; the picker may still let the user rename it.
            val date = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
            exportPersonaLauncher.launch("人设备份_$date.json")
        }
    }

    /**
     * A memory is identified by its text, not its position. If two entries have the same text,
     * indexOf and remove act only on the first match in the list.
     */
    private fun showEditDialog(
        helper: MemoryHelper,
        oldContent: String,
        memoryList: MutableList<String>,
        adapter: MemoryAdapter
    ) {
        val context = this
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_memory, null)
        val etContent = view.findViewById<EditText>(R.id.etMemoryContent)
        val btnConfirm = view.findViewById<Button>(R.id.btnConfirm)
        val btnDelete = view.findViewById<Button>(R.id.btnDelete)

        etContent.setText(oldContent)
        // This puts the cursor after the existing text.
        etContent.setSelection(etContent.text.length)

        val dialog = AlertDialog.Builder(context).setView(view).create()

        btnConfirm.setOnClickListener {
            val newContent = etContent.text.toString().trim()
            // Input is trimmed first, so whitespace-only text counts as empty and the dialog stays
            // open.
            if (newContent.isNotEmpty()) {
                helper.updateMemory(oldContent, newContent)

                // 2. 内存列表热更新：找到这条内容，替换掉
                val index = memoryList.indexOf(oldContent)
                // If the list no longer holds oldContent, index is -1: the helper is still
                // updated, but no row is changed.
                if (index != -1) {
                    memoryList[index] = newContent
                    adapter.notifyItemChanged(index) // 只刷新这一行，很丝滑
                }

                Toast.makeText(context, "已修改", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            } else {
                Toast.makeText(context, "内容不能为空", Toast.LENGTH_SHORT).show()
            }
        }

        btnDelete.setOnClickListener {
            helper.deleteMemory(oldContent)

            // 3. 内存列表热更新：删除这项
            memoryList.remove(oldContent)
            // Rows after the removed one shift up, so every row is redrawn rather than only one.
            adapter.notifyDataSetChanged() // 刷新所有行（因为删除了一行，后面的序号变了）

            Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        
        dialog.show()
    }

    /**
     * Saving requires a non-empty name, so a persona saved through this dialog opens in edit mode
     * the next time; only the unsaved blank one from the Add button opens as new.
     */
    private fun showPersonaEditDialog(id: String, data: PersonaInfo) {
        // ✅ 判断当前是否是新建模式 (通过名字是否为空来判断)
        val isNewPersona = data.name.isEmpty()

        val context = this

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_persona, null)

        val etName = dialogView.findViewById<EditText>(R.id.etPersonaName)
        val etDesc = dialogView.findViewById<EditText>(R.id.etPersonaDesc)
        val etPersonality = dialogView.findViewById<EditText>(R.id.etPersonaPersonality)
        val etScenario = dialogView.findViewById<EditText>(R.id.etPersonaScenario)
        val etCreatorNotes = dialogView.findViewById<EditText>(R.id.etCreatorNotes)

        etName.setText(data.name)
        etDesc.setText(data.description)
        etPersonality.setText(data.personality)
        etScenario.setText(data.scenario)
        etCreatorNotes.setText(data.creatorNotes)

        val builder = AlertDialog.Builder(context)
            .setTitle(if (isNewPersona) "新建人设" else "编辑人设") // 标题区分一下
            .setView(dialogView)

        // ✅ 只有非新建模式（即设定已存在），才显示“删除”按钮
        if (!isNewPersona) {
            builder.setNeutralButton("删除") { _, _ ->
                // ⚠️ 警告二次确认
                AlertDialog.Builder(context)
                    .setTitle("⚠️ 确认删除")
                    .setMessage("确定要永久删除“${data.name}”吗？\n此操作不可恢复！")
                    .setPositiveButton("残忍删除") { _, _ ->
                        PersonaManager.personaMap.remove(id)
                        // If the deleted persona was the active one, the first remaining key
                        // becomes active; if the map is now empty, the id falls back to
                        // "sister-high".
                        if (PersonaManager.currentPersonaId == id) {
                            val nextKey = PersonaManager.personaMap.keys.firstOrNull()
                            PersonaManager.currentPersonaId = nextKey ?: "sister-high"
                        }
                        // The map change is written to disk before the list is rebuilt, so the
                        // list shows the map after removal.
                        PersonaManager.saveCurrentDataToDisk(context)
                        initPersonaAdapter()
                        Toast.makeText(context, "🗑️ 已删除", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
        }
        // 注意：新建模式下，Neutral 按钮不显示

        builder.setPositiveButton("保存修改", null)
        builder.setNegativeButton("取消", null)
        // The click is set on the shown button, so a failed check keeps the dialog and its fields.
        val dialog = builder.show()
        // Setting this listener replaces the default close-on-click, which is why the dialog is
        // closed by hand on success.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

            val newName = etName.text.toString().trim()
            val newDesc = etDesc.text.toString().trim()
            val newPersonality = etPersonality.text.toString().trim()
            val newScenario = etScenario.text.toString().trim()
            val newCreatorNotes = etCreatorNotes.text.toString().trim()

            // Only the name and description are required; personality, scenario and creator notes
            // may be saved empty.
            if (newName.isNotEmpty() && newDesc.isNotEmpty()) {
                // copy keeps any PersonaInfo properties not named here and replaces the five
                // edited ones.
                val updatedData = data.copy(
                    name = newName,
                    description = newDesc,
                    personality = newPersonality,
                    scenario = newScenario,
                    creatorNotes = newCreatorNotes
                )

                // The same call handles both modes; for a new persona, id is the UUID created by
                // the Add button.
                PersonaManager.updatePersona(context, id, updatedData)

                // 刷新 RecyclerView
                initPersonaAdapter()
                Toast.makeText(context, "✅ 人设已更新", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            } else {
                Toast.makeText(context, "名字和描述不能为空哦", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The work runs on the IO dispatcher and switches to Main for toasts. When the file does not
     * exist, nothing is deleted and no toast is shown.
     */
    private fun clearHistoryFile() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 定位文件
                val file = File(filesDir, "chat_history.json")
                // 暴力删除
                if (file.exists()) {
                    file.delete()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@SaveManagementActivity, "✅ 记录已清空，新人设加载完成", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SaveManagementActivity, "清除失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun performApply(id: String) {
        // Only the in-memory current id is changed here; no disk save is made before finish closes
        // the screen.
        PersonaManager.currentPersonaId = id
        val name = PersonaManager.getCurrentPersona()?.name
        Toast.makeText(this, "已应用人设: $name", Toast.LENGTH_SHORT).show()
        finish()
    }
    

    /**
     * Each call makes a new layout manager and adapter over the live personaMap. It runs in
     * onCreate and again after every persona save or delete to show the changes.
     */
    private fun initPersonaAdapter() {
        val rvPersonas = findViewById<RecyclerView>(R.id.rvPersonaList)
        rvPersonas.layoutManager = LinearLayoutManager(this)

        personaAdapter = PersonaSaveAdapter(
            PersonaManager.personaMap,
            // --- 应用按钮回调 ---
            onApplyClick = { id ->
                AlertDialog.Builder(this)
                    .setTitle("⚠️ 切换人设确认")
                    .setMessage("切换人设后，旧的聊天记录可能会包含在Ta的上下文中，导致新人设“认知错乱”（例如忘记自己是谁，或者沿用旧语气）\n\n建议操作：\n如果你想保留当前聊天记录，请先向现在的那个Ta发送“总结聊天记录”指令，让现在的Ta将重要信息保存到记忆库\n\n是否现在清空聊天记录？")
                    .setPositiveButton("清除记录并切换") { _, _ ->
                        // 【方案 A】暴力清洗：删掉聊天文件
                        clearHistoryFile()
                        // 执行切换
                        performApply(id)
                    }
                    .setNegativeButton("保留记录直接切换") { _, _ ->
                        // 【方案 B】直接切换：保留记录
                        performApply(id)
                    }
                    .setNeutralButton("取消", null)
                    .show()
            },
            // --- 编辑按钮回调 ---
            onEditClick = { id ->
                // 获取当前数据并弹窗
                val currentData = PersonaManager.personaMap[id]
                if (currentData != null) {
                    showPersonaEditDialog(id, currentData)
                }
            }
        )

        rvPersonas.adapter = personaAdapter
    }

    // 具体执行导出
    private fun exportPersonaFile(uri: Uri) {
        // Building the JSON and writing through the content resolver happen off the main thread;
        // each toast switches back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. 获取当前的内存数据
                val exportMap = mutableMapOf<String, PromptWrapper>()
                // Each persona is wrapped in PromptWrapper, keyed by its id, and then nested in
                // DataWrapper and SaveFileData; Gson's output follows that three-level nesting.
                PersonaManager.personaMap.forEach { (key, value) ->
                    val wrapper = PromptWrapper(value)
                    exportMap[key] = wrapper
                }

                // 构造纯净的大对象
                val data = DataWrapper(exportMap)
                val fileContainer = SaveFileData(data)

                // 转 JSON
                val jsonString = Gson().toJson(fileContainer)

                // 写入 URI
                contentResolver.openOutputStream(uri)?.use { outputStream ->
                    outputStream.write(jsonString.toByteArray())
                    outputStream.flush()
                }

                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SaveManagementActivity, "✅ 人设已导出", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    // Any exception, including one from Gson or the stream, ends here, and its
                    // message is shown to the user.
                    Toast.makeText(this@SaveManagementActivity, "❌ 导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // --- 内部适配器 ---
    class MemoryAdapter(
        private val list: List<String>,
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<MemoryAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvContent: TextView = view.findViewById(R.id.tvMemoryContent)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_memory, parent, false))
        /**
         * The click passes the row's text, not its position, which is why showEditDialog looks the
         * item up with indexOf.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            holder.tvContent.text = item
            holder.itemView.setOnClickListener { onClick(item) }
        }
        /**
         * The count is read from the shared list, so removing an item and calling notify shrinks
         * the list shown.
         */
        override fun getItemCount() = list.size
    }
}
