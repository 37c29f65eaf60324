/*
 * Edits the SearchParams passed in the SEARCH_PARAMS extra: favourite-library mode, sort order,
 * maximum results and search filter. onCreate shows the current values. The click handlers store
 * the user's choices in nullable fields, which stay null until the matching control is used.
 * onConfirm compares each choice with params and returns RESULT_OK with the updated params only if
 * something changed; otherwise it returns RESULT_CANCELED. doSearchFilter is public and static, so
 * it can build the filter radio buttons into any MSActivity whose layout has the filters views.
 */
package it.zalrotia.mylib.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.zalrotia.andlib.util.Units;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.localization.ALocList;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.SearchFilter;
import it.zalrotia.mylib.bean.SearchParams;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.interfaces.Callback;

import java.util.List;

public class ASearchAdvanced extends MSActivity
{
    SearchParams params=null;
    /**
     * pref, sorting and maxRes stay null until the user touches their controls, and onConfirm
     * reads null as "unchanged". filter instead starts from the params or the saved preference.
     */
    Boolean pref;
    Integer sorting;
    SearchFilter filter;
    Integer maxRes;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // Finishing before setContentView leaves the activity without views, which is why
        // onDestroy checks the filter group for null.
        if(intent == null || intent.hasExtra("SEARCH_PARAMS") == false)
        {
            finish();
            return;
        }
        params=(SearchParams)intent.getParcelableExtra("SEARCH_PARAMS");
        if(params == null)
        {
            onBackPressed();
            return;
        }
        
        setContentView(R.layout.search_advanced);
        // The ranking sort option is offered only on the Zalrotia YOU profile.
        if(Profile.isZalrotiaYOU() == false)
        {
            RadioButton rb=(RadioButton)findView(R.id.sortRanking);
            if(rb != null)
                rb.setVisibility(View.GONE);
        }
        // A single-localization profile has no library choice, so the whole favourites section is
        // hidden.
        if(Profile.isSingleLocalization())
        {
            findView(R.id.titleBiblio).setVisibility(View.GONE);
            findView(R.id.preferiteBtn).setVisibility(View.GONE);
            findView(R.id.preferiteGroup).setVisibility(View.GONE);
        }
        if(Profile.profileKey().equalsIgnoreCase("POLO_UM1MEMO"))
        {
            findView(R.id.titleBiblio).setVisibility(View.GONE);
            findView(R.id.preferiteBtn).setVisibility(View.GONE);
            findView(R.id.preferiteGroup).setVisibility(View.GONE);
        }
            
        // With favourite libraries already saved, the radio group is shown; without them, only the
        // button that picks them.
        if(Preferences.getPrefLibs().length > 0)
            findView(R.id.preferiteBtn).setVisibility(View.GONE);
        else
            findView(R.id.preferiteGroup).setVisibility(View.GONE);
        RadioButton rb;
        if(params.getFilterByPrefLibs())
            rb=(RadioButton)findView(R.id.preferiteRicerca);
        else
            rb=(RadioButton)findView(R.id.preferiteEvidenzia);
        rb.setChecked(true);
        // This local variable hides the field, so restoring the radio state does not count as a
        // user choice. Codes 0 to 3 select ranking, title, author and year.
        int sorting=params.getSorting();
        if(sorting == 0)
            rb=(RadioButton)findView(R.id.sortRanking);
        else if(sorting == 1)
            rb=(RadioButton)findView(R.id.sortTitolo);
        else if(sorting == 2)
            rb=(RadioButton)findView(R.id.sortAutore);
        else if(sorting == 3)
            rb=(RadioButton)findView(R.id.sortAnno);
        rb.setChecked(true);
        
        TextView textView=(TextView)findView(R.id.maxRes);
        textView.setText(String.valueOf(params.getMaxRes()));
        
        // Without a filter in the params, the saved preference is used as the default.
        filter=params.getSearchFilter();
        if(filter == null)
            filter=Preferences.getSearchFilter();
        doSearchFilter(filter, this, new Callback<SearchFilter>(){
            @Override
            public void run(SearchFilter t)
            {
                filter=t;
            }});
    }
    
    /**
     * Builds one radio button per profile filter, with ids 1, 2, 3 and so on, and the SearchFilter
     * stored in the tag. An empty filter is checked when def is null or empty; otherwise the
     * filter whose query equals def's query is checked. For example, with def null and filters
     * [empty, "x"], the first button is checked. The listener is attached only after all buttons
     * are added, so these initial checks never call the callback.
     */
    @SuppressLint("NewApi")
    public static void doSearchFilter(final SearchFilter def,
                                      final MSActivity activity,
                                      final Callback<SearchFilter> callback)
    {
        List<SearchFilter> filters=Profile.getSearchFilters();
        if(filters.isEmpty())
            activity.findView(R.id.filters).setVisibility(View.GONE);
        final RadioGroup rg=(RadioGroup)activity.findView(R.id.filtersGroup);
        int id=1;
        for(SearchFilter filter : filters)
        {
            RadioButton rb=new RadioButton(activity);
            rb.setId(id++);
            rb.setText(filter.getDs());
            rb.setTag(filter);
            rb.setTextColor(activity.getColorRinominato(R.color.DimGray));
            rb.setPadding(Units.dip2Pixel(50, activity), 0, 0, 0);
            rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                          ViewGroup.LayoutParams.WRAP_CONTENT));
            if(filter.isEmpty() && (def == null || def.isEmpty()))
                rb.setChecked(true);
            else if(def != null && def.isEmpty() == false)
            {
                if(def.getQuery().equals(filter.getQuery()))
                    rb.setChecked(true);
            }
            rg.addView(rb);
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // The checked button's tag is the SearchFilter object from the profile list, so it
                // goes to the callback as it is.
                final View rb=group.findViewById(checkedId);
                callback.run((SearchFilter)rb.getTag());    
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // When scanAction handles the result, nothing else here runs.
        if (scanAction(requestCode, resultCode, intent, this)) return;
        // Runs when returning from the library picker and refreshes which favourites control is
        // shown.
        if(Preferences.getPrefLibs().length == 0)
        {
            findView(R.id.preferiteBtn).setVisibility(View.VISIBLE);
            findView(R.id.preferiteGroup).setVisibility(View.GONE);
        }
        else
        {
            findView(R.id.preferiteBtn).setVisibility(View.GONE);
            findView(R.id.preferiteGroup).setVisibility(View.VISIBLE);
        }
    }
    
    public void onConfirm(View v)
    {
        Intent intent=getIntent();
        boolean modified=false;
        // The nullable Boolean is unboxed for the comparison; it is reached only after the null
        // check.
        if(pref != null)
        {
            if(pref != params.getFilterByPrefLibs())
            {
                params.setFilterByPrefLibs(pref);
                modified=true;
            }
        }
        if(sorting != null)
        {
            if(sorting != params.getSorting())
            {
                params.setSorting(sorting);
                modified=true;
            }
        }

        // The typed text is parsed. Non-numeric text keeps the value set by the +/- buttons, if
        // any.
        TextView textView=(TextView)findView(R.id.maxRes);
        try
        {
            maxRes=Integer.valueOf(textView.getText().toString());
        }
        catch(NumberFormatException e)
        {
        }
        // A typed number wins over the value set by the buttons. Nothing is stored when neither
        // gave a value.
        if(maxRes != null && maxRes != params.getMaxRes())
        {
            params.setMaxRes(maxRes);
            modified=true;
        }
        
        // A null filter and an empty filter mean the same thing here. The params filter is cleared
        // only if it held a non-empty one, so an already empty filter does not count as a change.
        if(filter == null || filter.isEmpty())
        {
            if(params.getSearchFilter() != null && params.getSearchFilter().isEmpty() == false)
            {
                params.setSearchFilter(null);
                modified=true;
            }
        }
        else
        {
            if(params.getSearchFilter() == null || params.getSearchFilter().isEmpty() ||
               !params.getSearchFilter().equals(filter))
            {
                params.setSearchFilter(filter);
                modified=true;
            }
        }
        
        // RESULT_CANCELED also marks a confirm that changed nothing, so the caller has no new
        // params to apply.
        if(modified)
        {
            intent.putExtra("SEARCH_PARAMS", params);
            setResult(RESULT_OK, intent);
        }
        else
            setResult(RESULT_CANCELED);
        onBackPressed();
    }

    public void onCancel(View v)
    {
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    /**
     * The library picker opens with an empty pre-selection; onActivityResult then shows or hides
     * the favourites controls.
     */
    public void onPrefLibs(View v)
    {
        Intent intent=new Intent(this, ALocList.class);
        intent.putExtra("sel_locs", new String[0]);
        startActivityForResult(intent, 0);
    }

    public void onPrefClick(View v)
    {
        // The tag is a "true" or "false" string; any other text parses as false.
        pref=Boolean.parseBoolean((String)v.getTag());
    }

    public void onSortClick(View v)
    {
        // The tag holds the numeric sort code as a string.
        sorting=Integer.valueOf((String)v.getTag());
    }

    public void onFilterClick(View v)
    {
        filter=(SearchFilter)v.getTag();
    }

    public void addMaxRes(View v)
    {
        changeMaxRes(1);
    }

    public void subMaxRes(View v)
    {
        changeMaxRes(-1);
    }

    /**
     * The field's text is read as a Spannable, so the maxRes view must hold spannable text.
     * Digit-only text plus delta is stored and then clamped at 10: for example, "25" with +1 gives
     * 26, and "10" with -1 gives 9, which becomes 10. Other text keeps the last value, or the
     * params value, and writes it back to the field.
     */
    private void changeMaxRes(int delta)
    {
        TextView textView=(TextView)findView(R.id.maxRes);
        if(maxRes == null)
            maxRes=params.getMaxRes();
        String text=((Spannable)textView.getText()).toString();
        if(text != null && text.matches("[0-9]+"))
        {
            maxRes=Integer.valueOf(text) + delta;
            if(maxRes < 10)
                maxRes=10;
        }
        textView.setText(String.valueOf(maxRes));
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The slide_down exit animation also applies when leaving through onConfirm and onCancel,
        // since both call this method.
        overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    protected void onDestroy()
    {
        // params is dropped as the screen is destroyed.
        params=null;
        RadioGroup rg=(RadioGroup)findView(R.id.filtersGroup);
        // The layout is never set when the activity finishes early in onCreate
        if(rg != null)
            rg.setOnCheckedChangeListener(null);
        super.onDestroy();
    }
}
