/*
 * Shows template categories as a horizontal, single-select strip headed by an "All" entry that
 * this view creates itself. setCategories replaces the shared list, clears the callers' selection
 * flags and selects "All". A tap clears every flag, selects the tapped entry, redraws and reports
 * it through CategoryCallBack. setCallBack must be called before the first tap, because the
 * callback is lateinit and reading it unset throws.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrolix.wrenda.databinding.TemplateCategoryBinding
import com.zalrolix.wrenda.databinding.TemplateCategoryItemBinding
import com.zalrolix.wrenda.info.TemplateCategoryInfo
import com.zalrolix.wrendafr.R

class TemplateCategoryView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    interface CategoryCallBack {
        fun onCategorySelected(info: TemplateCategoryInfo)
    }

    private lateinit var binding: TemplateCategoryBinding
    /**
     * Reading this before setCallBack throws UninitializedPropertyAccessException.
     */
    private lateinit var categoryCallBack: CategoryCallBack

    /**
     * The adapter reads this list directly. After a non-empty setCategories, index 0 is "All".
     */
    val templateCategoryList: MutableList<TemplateCategoryInfo> = mutableListOf()

    init {
        setupRecyclerView()
    }

    fun setupRecyclerView() {
        // The binding inflates into this view and attaches to it, and a horizontal
        // LinearLayoutManager lays out the chips.
        binding = TemplateCategoryBinding.inflate(LayoutInflater.from(context), this, true)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = CategoryAdapter()
    }

    fun setCallBack(categoryCallBack: CategoryCallBack) {
        this.categoryCallBack = categoryCallBack
    }

    fun setCategories(list: List<TemplateCategoryInfo>) {
        // The view stays GONE unless the input has entries. Empty input adds no "All" entry.
        visibility = View.GONE
        templateCategoryList.clear()
        val allCategory = TemplateCategoryInfo().apply {
            isSelect = true
            name = resources.getString(R.string.TXT_ALL)
        }
        // The caller's own objects are stored, so their isSelect flags are changed in place. For
        // example, 3 categories in give 4 rows, with "All" at index 0 selected.
        list.forEach {
            it.isSelect = false
        }
        templateCategoryList.addAll(list)
        if (templateCategoryList.isNotEmpty()) {
            visibility = View.VISIBLE
            templateCategoryList.add(0, allCategory)
            binding.recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    inner class CategoryAdapter : RecyclerView.Adapter<CategoryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val binding = TemplateCategoryItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return CategoryViewHolder(binding)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            val info = templateCategoryList[position]
            with(holder.binding) {
                tvCategory.text = info.name
                when (info.isSelect) {
                    true -> {
                        tvCategory.setTextColor(Color.WHITE)
                        tvCategory.setBackgroundResource(R.drawable.template_category_bg_select)
                    }
                    false -> {
                        tvCategory.setTextColor(resources.getColor(R.color.background3))
                        tvCategory.setBackgroundResource(R.drawable.template_category_bg)
                    }
                }
            }
            // The listener captures the info object instead of the position, so it selects that
            // exact entry.
            holder.itemView.setOnClickListener {
                templateCategoryList.forEach {
                    it.isSelect = false
                }
                info.isSelect = true
                // A full refresh redraws both the old and the new highlight.
                notifyDataSetChanged()
                categoryCallBack.onCategorySelected(info)
            }
        }

        override fun getItemCount(): Int = templateCategoryList.size
    }

    /**
     * The holder keeps the item binding so onBindViewHolder can reach tvCategory without a lookup.
     */
    class CategoryViewHolder(val binding: TemplateCategoryItemBinding)
        : RecyclerView.ViewHolder(binding.root)
}
