/*
 * Static queries over the news lists held on the application object, which NewsHandler fills. The
 * filtering queries return null rather than an empty list when nothing matches. getNews4Box builds
 * the list for the news box in stages. It filters by polo, highlight flag, categories, preferred
 * libraries and location. It drops parent news that have children, sorts by start date and
 * remaining validity, optionally re-sorts by distance, and caps the result at the profile's news
 * count.
 */
package it.zalrotia.mylib.control;

import android.location.Location;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.bean.NewsBean;
import it.zalrotia.mylib.bean.NewsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewsHelper
{

    public static List<NewsType> getNewsTypes()
    {
        MSApplication app = Profile.getApp();
        return app.newsTypes;
    }

    /**
     * Codes are matched case-sensitively and the first match wins; null when the list is null or
     * empty or nothing matches.
     */
    public static NewsType getNewsType(String cd)
    {
        List<NewsType> aNewsType = getNewsTypes();
        if (null != aNewsType && !aNewsType.isEmpty())
        {
            for (NewsType newsType : aNewsType)
            {
                if (newsType.getCd().equals(cd))
                    return newsType;
            }
        }
        return null;
    }

    public static List<News> getNews()
    {
        MSApplication app = Profile.getApp();
        // Both branches yield app.news, so this is null until news have been loaded.
        return (null == app.news) ? null : app.news;
    }

    // ritorna lista di news per box, filtrate per tipi news e biblioteche preferite
    public static List<News> getNews4Box(NewsBean nb, boolean onlyExpeditBibl, final boolean orderByDistance,
                                         boolean ignoreTypes, String locCd)
    {
        if (nb == null || nb.getNews() == null)
            return null;
        // A null types preference means the user selected none, and then only the profile
        // exclusion list filters categories.
        List<String> _aEscludi = Profile.getShowCaseEscludi();
        String[] newsTypes = Preferences.getNewsTypes();
        List<String> _newsTypes = (null == newsTypes) ? null : Arrays.asList(newsTypes);

        final String[] aPrefLibs = Preferences.getPrefLibs();
        List<News> newsCopy = new ArrayList<News>(nb.getNews().size());
        // Built from the full list before any filtering, so a parent is dropped even when all its
        // children are filtered out. Example: news 10 with children 11 and 12 (idPadre 10) gives
        // [10, 10]; 10 is skipped, 11 and 12 are kept.
        List<Integer> lIdPadre = new ArrayList<Integer>();
        // reperiamo id delle news contenenti figlie
        for (News news : nb.getNews())
        {
            if (news.getIdPadre() != null)
            {
                lIdPadre.add(news.getIdPadre());
            }
        }
        // Per RMB e GAL escludo dal box delle news le news non in evidenza.
        boolean soloInEvidenza = false;
        if (Profile.cdPolo().equalsIgnoreCase("RMB") ||
                Profile.cdPolo().equalsIgnoreCase("GAL")
                ) {
            soloInEvidenza = true;
        }

        for (News news : nb.getNews())
        {
            if (soloInEvidenza)
            {
                // A null flag keeps the news; only an explicit false drops it.
                if (news.isInEvidenza() != null && !news.isInEvidenza())
                {
                    // news con flag in evidenza = false: la escludo
                    continue;
                }
            }
            // With ignoreTypes only the exclusion list applies. Otherwise, with no types
            // preference the exclusion list applies, and with one the news passes when its
            // category or "sysb:"+sysb is listed, ignoring exclusions. Example: types
            // ["EVT","sysb:tv"], category "MOS", sysb "tv" passes.
            if ((ignoreTypes) ?
                    (_aEscludi != null && _aEscludi.contains(news.getCdCategoria())) :
                    (_newsTypes == null && _aEscludi != null && _aEscludi.contains(news.getCdCategoria())) ||
                            (_newsTypes != null && !_newsTypes.contains(news.getCdCategoria()) &&
                                    !_newsTypes.contains("sysb:" + news.getSysb())))
            {
                // categoria esclusa o non tra i tipi news selezionati
                continue;
            }

            if (!Profile.cdPolo().equalsIgnoreCase("TSA") &&
                    !Profile.cdPolo().equalsIgnoreCase("BUS") &&
                    !Profile.cdPolo().equalsIgnoreCase("GAL") &&
                    Strings.isBlank(news.getCdBibl()))
            {
                continue; // non la mostro se è di polo tranne TSA, BUS e GAL
            }

            // Skipped when onlyExpeditBibl is set or no preferred libraries exist; matching
            // ignores case, and a news with a null library code never matches.
            if (!onlyExpeditBibl && aPrefLibs != null && aPrefLibs.length > 0)
            {
                // filtro cdBibl nelle preferite
                boolean included = false;
                String cdBibl = news.getCdBibl();
                for (String codice_biblioteca : aPrefLibs)
                {
                    if (codice_biblioteca.equalsIgnoreCase(cdBibl))
                        included = true;
                }
                if (!included)
                    continue; // la news non la mostro
            }

            // A null or empty locCd disables this filter; otherwise only that library's news pass,
            // ignoring case.
            if (locCd != null && !locCd.equals(""))
            {
                // filtro cdBibl in particolare
                boolean included = false;
                String cdBibl = news.getCdBibl();
                if (locCd.equalsIgnoreCase(cdBibl))
                    included = true;
                if (!included)
                    continue; // la news non la mostro
            }
            // Children are always kept; a top-level news is kept only when no news names it as
            // parent.
            if (news.getIdPadre() != null || (news.getIdPadre() == null && !lIdPadre.contains(news.getId())))
            {
                // la news è una figlia o una news P senza figli
                newsCopy.add(news);
            }
        }
        if (newsCopy.size() == 0)
            return null;

        // ordino le news per data di inizio e durata di validità
        Collections.sort(newsCopy, new Comparator<News>()
        {
            @Override
            public int compare(News n1, News n2)
            {
                // News lacking either date sort after dated ones. Start dates in the past are
                // clamped to now, so started news tie on start and the shorter remaining validity
                // comes first. Example: now 100, A 50–300 gives (100, 200), B 80–150 gives (100,
                // 50), so B precedes A; C starting at 200 follows both.
                boolean n1SenzaDate = n1 == null || n1.getDataA() == null || n1.getDataDa() == null;
                boolean n2SenzaDate = n2 == null || n2.getDataA() == null || n2.getDataDa() == null;
                if (n1SenzaDate || n2SenzaDate)
                    return (n1SenzaDate == n2SenzaDate) ? 0 : (n1SenzaDate ? 1 : -1);
                long adesso = System.currentTimeMillis();
                long n1Da = (n1.getDataDa().getTime() < adesso) ? adesso : n1.getDataDa().getTime();
                long n1diff = n1.getDataA().getTime() - n1Da;
                if (n2 == null || n2.getDataA() == null)
                    return -1;
                long n2Da = (n2.getDataDa().getTime() < adesso) ? adesso : n2.getDataDa().getTime();
                long n2diff = n2.getDataA().getTime() - n2Da;
                long differenze = n1diff - n2diff;
                long differenzeDaN1DaN2 = n1Da - n2Da;
                return ((differenzeDaN1DaN2 > 0) ? 1 :
                        ((differenzeDaN1DaN2 < 0) ? -1 : (differenze > 0) ? 1 : (differenze < 0) ? -1 : 0));
            }
        });

        if (orderByDistance)
        {
            // Opzionalmente ordino per distanza dalla posizione corrente
            final Location curLocation = Profile.getCurrentLocation();
            if (curLocation != null)
            {
                try
                {
                    // Collections.sort is stable, so news whose libraries are unknown or at equal
                    // distance keep the date order. The difference is truncated to int, so
                    // locations less than one distance unit apart compare as equal.
                    Collections.sort(newsCopy, new Comparator<News>()
                    {
                        @Override
                        public int compare(News n1, News n2)
                        {
                            Localization loc1 = Profile.getLoc(n1.getCdBibl());
                            Localization loc2 = Profile.getLoc(n2.getCdBibl());
                            int res = 0;
                            if (loc1 != null && loc2 != null)
                            {
                                double diff = loc1.distanceFrom(curLocation) - loc2.distanceFrom(curLocation);
                                res = (int) diff;
                            }
                            return res;
                        }
                    });
                }
                catch (Exception e)
                {
                    // eccezione ignorata: resta l'ordinamento precedente
                }
            }
        }
        // The capped result is a subList view backed by newsCopy.
        if (newsCopy.size() > Profile.getNumberOfNews())
        {
            return newsCopy.subList(0, Profile.getNumberOfNews()); // limite news da profilo (filtrate)
        }
        else
        {
            return newsCopy;
        }
    }

    public static List<News> getNewsPolo()
    {
        List<News> lNews = new ArrayList<News>();
        // getNews() may return null, in which case there is nothing to return.
        if (getNews() == null)
            return null;
        for (News news : getNews())
        {
            // Polo news are those with a blank library code.
            if (Strings.isBlank(news.getCdBibl()))
                lNews.add(news);
        }
        if (lNews.size() == 0)
            return null;
        else
            return lNews;
    }

    public static List<News> getNews4Bibl(Localization loc)
    {
        return (loc == null) ? null : getNews4Bibl(loc.getCd());
    }

    /**
     * Unlike getNews4Box, the library code here must match exactly, including case.
     */
    public static List<News> getNews4Bibl(String cd)
    {
        if (Strings.isBlank(cd))
            return null;
        List<News> lNews = new ArrayList<News>();
        if (getNews() == null)
            return null;
        for (News news : getNews())
            if (cd.equals(news.getCdBibl()))
                lNews.add(news);
        if (lNews.size() == 0)
            return null;
        else
            return lNews;
    }

    public static List<News> getNews4Types(String[] selCdType)
    {
        if (selCdType == null || selCdType.length == 0)
            return null;
        // Sorts the caller's array in place, which binarySearch needs; the caller sees its array
        // reordered.
        Arrays.sort(selCdType);
        List<News> lNews = new ArrayList<News>();
        if (getNews() == null)
            return null;
        for (News news : getNews())
            if ((news.getCdCategoria() != null && Arrays.binarySearch(selCdType, news.getCdCategoria()) >= 0))
                lNews.add(news);
        if (lNews.size() == 0)
            return null;
        else
            return lNews;
    }

    /**
     * Returns the children of the given parent id; a null id or no children gives null.
     */
    public static List<News> getNews4Father(Integer selIdPadre)
    {
        if (selIdPadre != null)
        {
            List<News> lNews = new ArrayList<News>();
            if (getNews() == null)
                return null;
            for (News news : getNews())
            {
                if (news.getIdPadre() != null && news.getIdPadre().equals(selIdPadre))
                    lNews.add(news);
            }
            if (lNews.size() == 0)
                return null;
            else
                return lNews;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the first news with the given id, or null when none is loaded or none matches.
     */
    public static News getNews(int id)
    {
        List<News> newsList = getNews();
        if (null != newsList && !newsList.isEmpty())
        {
            for (News news : newsList)
            {
                if (news.getId() == id)
                    return news;
            }
        }
        return null;
    }
}
