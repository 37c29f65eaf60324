/*
 * Lets the user pick news categories and returns the chosen category codes to the caller. The news
 * bean comes either from an instance retained across a configuration change or from a NewsHandler
 * that calls back receive or cancel. populate drops categories that have no news, sorts the rest
 * and may prepend three fixed entries for one profile. It then pre-checks the rows whose code is
 * in the SEL_TYPES extra. doConfirm sends the checked codes back in that same extra. NTAdapter
 * draws each row through an NTCache holder, which sets the colours, the checkbox state and an icon
 * requested from ImageService.
 */
package it.zalrotia.mylib.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.andlib.bean.CacheBean;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.bean.NewsBean;
import it.zalrotia.mylib.bean.NewsType;
import it.zalrotia.mylib.control.NewsHandler;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.services.ImageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ANewsTypeList extends MSActivity implements DataHandler<NewsBean>
{
    /**
     * Key of the String array extra that carries the pre-selected codes in and the confirmed codes
     * back out.
     */
    public static final String SEL_TYPES="aCdType";
    /**
     * Holds the incoming codes; populate sorts this array in place so it can binary-search it.
     */
    String [] aCdType=null;
    ListView listView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newstype_list);
        // A bean retained across a configuration change is reused, so no new fetch is started.
        NewsBean newsBean=(NewsBean)getLastNonConfigurationInstance();
        if(newsBean != null)
            receive(newsBean);
        else
            new NewsHandler(this, this).execute();
    }

    @Override
    public void receive(NewsBean newsBean)
    {
        // A missing bean or an empty category list goes through cancel, which shows the empty-news
        // alert and closes the screen.
        if(newsBean == null || newsBean.getNewsTypes() == null || newsBean.getNewsTypes().isEmpty())
            cancel(null);
        else
        {
            aCdType=getIntent().getStringArrayExtra(SEL_TYPES);
            populate(newsBean);
        }
    }

    @Override
    public void cancel(Exception e)
    {
        // finish runs only from the alert's Runnable, so the screen stays open until the message
        // has been handled.
        Talk.alert(this, null, R.string.newsEmpty, new Runnable(){
            @Override
            public void run()
            {
                finish();
            }});
    }

    private void populate(NewsBean newsBean)
    {
        // This is the bean's own list, so the removals below change it in place.
        List<NewsType> lNewsType=newsBean.getNewsTypes();
        Iterator<NewsType> iterTypes=lNewsType.iterator();
        while(iterTypes.hasNext())
        {
            // Each category is kept only if some news item has its code, which costs categories
            // times news comparisons. For example, with categories A, B, C and news only in A and
            // C, B is removed.
            boolean trovato=false;
            Iterator<News> iter=newsBean.getNews().iterator();
            NewsType cat=iterTypes.next();
            while(iter.hasNext())
            {
                if(cat.getCd().equals(iter.next().getCdCategoria()))
                {
                    trovato=true;
                    break;
                }
            }
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is being walked.
            if(!trovato)
                iterTypes.remove();
        }
        Collections.sort(lNewsType);
        
        // The fixed entries are added after the sort so they stay at the top. Each is inserted at
        // index 0, so adding in the order tv, bl, binp leaves them as binp, bl, tv.
        if(Profile.cdPolo().equalsIgnoreCase("VIA")&&Profile.profileKey().equalsIgnoreCase("POLO_VIA"))
        {
            NewsType binp = new NewsType();
            binp.setCd("sysb:polo");
            binp.setDs("Binp");
            NewsType bl = new NewsType();
            bl.setCd("sysb:bl");
            bl.setDs("Belluno");
            NewsType tv = new NewsType();
            tv.setCd("sysb:tv");
            tv.setDs("Treviso");
            lNewsType.add(0, tv);
            lNewsType.add(0, bl);
            lNewsType.add(0, binp);
        }
        
        NTAdapter adapter=new NTAdapter(lNewsType);
        listView=(ListView)findView(R.id.listView);
        // The VIA polo allows one category at a time; every other polo allows several.
        if(Profile.cdPolo().equalsIgnoreCase("VIA"))
        {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        else
        {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The ListView has already toggled the row's checked state when this runs, so the
                // checkbox only mirrors it. In single mode the whole list is redrawn so the row
                // that lost its check is cleared too.
                boolean checked=listView.isItemChecked(position);
                CheckBox box=(CheckBox)view.findViewById(R.id.check);
                box.setChecked(checked);
                if(listView.getChoiceMode()==ListView.CHOICE_MODE_SINGLE)
                {
                    ((NTAdapter)listView.getAdapter()).notifyDataSetChanged();
                }
            }});
        if(aCdType != null)
        {
            // binarySearch needs a sorted array. Codes that match no row are ignored.
            Arrays.sort(aCdType);
            for(int i = 0; i < adapter.getCount(); i++)
            {
                NewsType nt=adapter.getItem(i);
                if(Arrays.binarySearch(aCdType, nt.getCd()) >= 0)
                    listView.setItemChecked(i, true);
            }
        }
    }
    
    /**
     * Checked codes are collected in row order. An empty selection removes the extra rather than
     * sending an empty array. Reusing the launching intent sends its other extras back unchanged.
     */
    public void doConfirm(View v)
    {
        List<String> lCd=new ArrayList<String>();
        int count=listView.getAdapter().getCount();
        for(int i = 0; i < count; i++)
        {
            if(listView.isItemChecked(i))
            {
                NewsType type=(NewsType)listView.getItemAtPosition(i);
                lCd.add(type.getCd());
            }
        }
        Intent intent=getIntent();
        if(!lCd.isEmpty())
            intent.putExtra(SEL_TYPES, lCd.toArray(new String[0]));
        else
            intent.removeExtra(SEL_TYPES);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    public void doCancel(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
        // The exit animation is set right after finish so the screen slides down.
        overridePendingTransition(0, R.anim.slide_down);
    }
    
    @Override
    public void onDestroy()
    {
        // listView is still null when populate never ran, for example after cancel. Detaching the
        // adapter and the listener drops their references to this activity.
        if(listView != null)
        {
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
        }
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        setContentView(R.layout.newstype_list);
    }
    
    /**
     * Rows are recycled through convertView, and each row's NTCache is kept in the view's tag.
     */
    private class NTAdapter extends ArrayAdapter<NewsType>
    {
        LayoutInflater inflater=LayoutInflater.from(ANewsTypeList.this);
        
        public NTAdapter(List<NewsType> lNewsType)
        {
            super(ANewsTypeList.this, R.id.addToList, lNewsType);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            NTCache cache;
            if(convertView==null)
            {
                convertView=inflater.inflate(R.layout.newstype_list_item, null);
                cache=new NTCache(convertView);
                convertView.setTag(cache);
            }
            else
                cache=(NTCache)convertView.getTag();
            NewsType newsType=getItem(position);
            // The position is passed on as args[0], which onPopulate reads to restore the
            // checkbox.
            cache.populate(newsType, position);
            return convertView;
        }
    }
    
    /**
     * The field initializers run after super(view) returns, so these views are looked up once per
     * row view, not on every bind.
     */
    public class NTCache extends CacheBean<NewsType>
    {
        ImageView icona=(ImageView)findView(R.id.icona);
        TextView ds=(TextView)findView(R.id.ds);
        CheckBox box=(CheckBox)findView(R.id.check);
        Drawable background;
        
        protected NTCache(View view)
        {
            super(view);
            // The row's original background is saved so a recycled row can get it back after
            // showing a sysb colour.
            background=view.getBackground();
        }
        
        @Override
        protected void onPopulate(View view, NewsType newsType, Object[] args)
        {
            setKey(newsType.getCd());
            Context context=view.getContext();
            ds.setText(newsType.getDs());
            
            // The colour is only set for the sysb entries. Because rows are reused, other rows get
            // back the background the row view was inflated with.
            if(newsType.getCd().startsWith("sysb:")&&Profile.profileKey().equalsIgnoreCase("POLO_VIA"))
            {
                if("sysb:bl".equals(newsType.getCd()))
                {
                    view.setBackgroundColor(Color.parseColor("#a54173"));
                }
                else if("sysb:tv".equals(newsType.getCd()))
                {
                    view.setBackgroundColor(Color.parseColor("#a9a9a9"));
                }
                else
                {
                    view.setBackgroundColor(Color.parseColor("#58aabf"));
                }
            }
            else
            {
                view.setBackgroundDrawable(background);
            }
            
            // The icon is requested from ImageService at width 70, with this holder's receiver
            // attached. The ImageView is made visible only in onReceive, once a bitmap arrives.
            if(newsType.getIcona() != null)
            {
                Intent intent=new Intent(context, ImageService.class);
                intent.putExtra("url", newsType.getIcona());
                intent.putExtra("receiver", getReceiver());
                intent.putExtra("width", 70);
                context.startService(intent);
            }
            else
            {
                icona.setVisibility(View.INVISIBLE);
            }
            
            if(Profile.profileKey().equalsIgnoreCase("POLO_VIA"))
            {
                icona.setBackgroundColor(Color.parseColor("#000000"));
            }
            if(Profile.profileKey().equalsIgnoreCase("POLO_VIATV"))
            {
                icona.setBackgroundColor(Color.parseColor("#D41561"));
            }
            
            // The checkbox state is taken from the ListView and not from the view, because a
            // recycled row may still show another position's state.
            int position=(Integer)args[0];
            if(listView.isItemChecked(position))
            {
                box.setChecked(true);
            }
            else
            {
                box.setChecked(false);
            }
        }
        
        @Override
        protected void onReceive(View v, Bundle resultData)
        {
            // A null bitmap leaves the icon as it is.
            Bitmap bmp=resultData.getParcelable("bitmap");
            if(bmp != null)
            {
                icona.setVisibility(View.VISIBLE);
                icona.setImageBitmap(bmp);
            }
        }
        
        @Override
        protected void onReceiveFailure(View v)
        {
            icona.setVisibility(View.INVISIBLE);
        }
    }
}
