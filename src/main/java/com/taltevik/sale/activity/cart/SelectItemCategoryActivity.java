/*
 * Lets the user pick one category from the list passed in under the "categoryItems" extra, and
 * returns the pick under "categoryItem" with RESULT_OK. onCreate keeps the top-level entries and
 * attaches each one's direct children. It then flattens them into categoryList, each parent
 * followed by its children. The inner adapter holds that same list, so a clicked position indexes
 * the same entries, and it draws parent rows and child rows with different parts of one cell
 * layout.
 */
package com.taltevik.sale.activity.cart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltevik.sale.R;
import com.taltevik.sale.data.CategoryItem;

import java.util.ArrayList;

public class SelectItemCategoryActivity extends AppCompatActivity {

    /**
     * Flattened display order, filled once in onCreate and handed to the adapter by reference.
     */
    private ArrayList<CategoryItem> categoryList = new ArrayList<>();

    private ListView categoryListView;
    private SelectItemCategoryListAdapter categoryListAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item_category);

        Intent data = this.getIntent();
        Bundle bundle = data.getExtras();
        ArrayList<CategoryItem> _categoryList = (ArrayList<CategoryItem>) bundle.getSerializable("categoryItems");

        // Top-level entries have their own id "0" (shown as uncategorized) or a parent id of "0".
        // The id check comes first, so an id-"0" entry never has its parent id read.
        ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
        for (CategoryItem item : _categoryList){
            if (item.getCategoryId().equals("0") || item.getParentCategoryId().equals("0")){
                categories.add(item);
            }
        }

        //Create category list
        for (CategoryItem item : categories){
            // Clearing first rebuilds each child list from this input alone, so children already
            // on the item are neither kept nor doubled.
            item.getSubcategories().clear();
            for (CategoryItem subcategory : _categoryList){
                // Without the "0" guard, every top-level entry (parent id "0") would be listed
                // again under the uncategorized item. Only direct children of a top-level entry
                // are attached, so deeper levels never reach the list.
                if (!item.getCategoryId().equals("0") && item.getCategoryId().equals(subcategory.getParentCategoryId())){
                    item.getSubcategories().add(subcategory);
                }
            }
        }
        // Example: input A(id 5, parent 0), B(id 7, parent 5), U(id 0) gives categories [A, U] and
        // A's children [B], so the final order is A, B, U.
        for (CategoryItem item : categories){
            categoryList.add(item);
            categoryList.addAll(item.getSubcategories());
        }

        // set up listview and adapter
        categoryListView = findViewById(R.id.selectItemCategoryListView);
        categoryListAdapter = new SelectItemCategoryListAdapter(categoryList);
        categoryListView.setAdapter(categoryListAdapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions inside categoryList return a result; any other position is
                // ignored and the screen stays open.
                if (position < categoryList.size()) {
                    CategoryItem selectedCategory = (CategoryItem) parent.getItemAtPosition(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("categoryItem", selectedCategory);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    public void backButtonPress(View view){
        finish();
    }

    /**
     * Adapter over the flattened list; it stores the reference passed in, so it sees exactly the
     * entries in categoryList.
     */
    public class SelectItemCategoryListAdapter extends BaseAdapter
    {
        private ArrayList<CategoryItem> mList;

        public SelectItemCategoryListAdapter(ArrayList<CategoryItem> mList)
        {
            this.mList = mList;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {
            // A new cell is inflated on every call, and both row styles have their visibility set
            // below, since one layout holds the parent part and the child part.
            final View view = getLayoutInflater().inflate(R.layout.listview_select_item_category_cell, parent, false);

            final TextView nameText = view.findViewById(R.id.selectItemCategoryCellNameText);
            final LinearLayout subcategoryView = view.findViewById(R.id.selectItemCategoryCellSubcategoryView);
            final TextView subcategoryNameText = view.findViewById(R.id.selectItemCategoryCellSubcategoryNameText);


            CategoryItem data = (CategoryItem) getItem(position);

            // A null parent id also counts as top level. In either branch an id of "0" shows the
            // uncategorized string instead of the stored name.
            if (data.getParentCategoryId() == null || data.getParentCategoryId().equals("0")) {
                // this is a top level category
                nameText.setVisibility(View.VISIBLE);
                subcategoryView.setVisibility(View.GONE);

                if (data.getCategoryId().equals("0")){
                    nameText.setText(getString(R.string.uncategorized));
                } else {
                    nameText.setText(data.getCategoryName());
                }
            } else {
                // this is a second level category, aka subcategory
                nameText.setVisibility(View.GONE);
                subcategoryView.setVisibility(View.VISIBLE);

                if (data.getCategoryId().equals("0")){
                    subcategoryNameText.setText(getString(R.string.uncategorized));
                } else {
                    subcategoryNameText.setText(data.getCategoryName());
                }
            }

            return view;
        }
    }
}
