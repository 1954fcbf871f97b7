/*
 * Searches brands by a typed query, or opens one brand directly from a data URI, and shows results
 * in a list that opens the chosen brand. A search intent saves the query to recent suggestions and
 * passes it to the brand web-service search. That search's listener stores the results and sets
 * the list adapter, and a tapped row indexes into the same stored list. A URI whose last path
 * segment is a brand id forwards to ViewBrandActivity and finishes this screen.
 */
package com.dalroto.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.adapters.BrandSearchResultAdapter;
import com.dalroto.interfaces.OnSearchBrandCompleteListener;
import com.dalroto.model.Brand;
import com.dalroto.utils.ToolbarUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchBrandsActivity extends AppCompatActivity {

   ListView list;

   List<Brand> brands;
   long contentid;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.search_brands);
      ToolbarUtil.setupToolbar(this);

      Intent intent = getIntent();

      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
         String query = intent.getStringExtra(SearchManager.QUERY);
         //use the query to search your data somehow
         SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                 "com.dalroto.recentsprovider", 1);
         suggestions.saveRecentQuery(query, null);
         beginSearch(query);
      }

      Uri data = intent.getData();
      if (data != null) {
         List<String> segments = data.getPathSegments();
         String lastsegment = segments.get(segments.size() - 1);
         Intent newIntent = new Intent(this, ViewBrandActivity.class);
         // The last path segment must parse as a long; any other text throws NumberFormatException
         // here.
         newIntent.putExtra("brand_id", Long.parseLong(lastsegment));
         newIntent.putExtra("EXTRA_REQUEST_TYPE", RequestType.Search);
         startActivity(newIntent);
         // finish does not return, so the list setup below still runs on this instance.
         finish();
      }

      list = (ListView) findViewById(R.id.search_brands_list);

      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // brands is assigned only in searchComplete, so rows exist only after a search has
            // delivered results.
            viewBrand(brands.get(position));
         }
      });
   }

   public void beginSearch(String query) {
      // The activity is passed as a WeakReference, and results come back through the listener,
      // which replaces the list contents.
      Brand.searchUsingWebServiceSynchronously(new WeakReference<Context>(this), query, new OnSearchBrandCompleteListener() {
         @Override
         public void onSearchBrandComplete(List<Brand> brands) {
            searchComplete(brands);
         }
      });
   }

   /**
    * Each call replaces both the stored list and the adapter, which keeps click positions in line
    * with the rows shown.
    */
   public void searchComplete(List<Brand> brands) {
      this.brands = brands;

      BrandSearchResultAdapter adapter = new BrandSearchResultAdapter(this, this.brands);
      list.setAdapter(adapter);
   }

   public void viewBrand(Brand brand) {
      Intent intent = new Intent(this, ViewBrandActivity.class);
      intent.putExtra("brand_id", brand.brandId);
      intent.putExtra("EXTRA_REQUEST_TYPE", RequestType.Search);
      startActivity(intent);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            break;

      }
      // Returns false even after finishing on home, so the event is not reported as consumed.
      return false;
   }
}
