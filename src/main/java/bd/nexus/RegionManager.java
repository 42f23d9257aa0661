/*
 * Caches genome-wide annotation regions per region file, and CNV annotations per organism, behind
 * one process-wide instance. Region files are parsed into ValuedGenome<RegionValue> values whose
 * rows carry event, colour, link and annotation strings. These are held only through weak
 * references, so a collected genome is reloaded on the next request. getRegion hands the result to
 * a callback, either at once or after a background worker finishes, while getRegionSynchronous
 * loads on the calling thread; both share the regionsVG map and its lock.
 */
package bd.nexus;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;
import bd.common.io.Outputable;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.NexusUser;
import bd.domainentities.newregions.RegionFile;
import bd.domainentities.newregions.RegionList;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.ProgressDone;
import legacy.bd.io.FileFormatException;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.nexus.data.RepeatableCNVLoader;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;

import scala.Option;

public class RegionManager {

  private static RegionManager instance = new RegionManager();

  public static RegionManager getInstance() {
    return instance;
  }

  /**
   * Replaces the singleton with a fresh one, which drops both caches; references already obtained
   * from getInstance keep pointing at the old instance.
   */
  public static void reset() {
    instance = new RegionManager();
  }

  public interface RegionValue {

    public String getEvent();

    public Color getColor();

    public String getURL();

    public String getAnnotation();
  }

  /**
   * Reads the three integers between the first '[' and the last ']', e.g. "[255, 0, 128]" gives
   * Color(255,0,128). Text without brackets, including the empty string used for an absent column,
   * gives black. A count other than three or a non-integer part throws IllegalArgumentException,
   * since NumberFormatException is a subclass of it.
   */
  public static Color parseColor(String c) {
    int r = 0, g = 0, b = 0;
    int lbrack = c.indexOf('['), rbrack = c.lastIndexOf(']');
    if (lbrack >= 0 && rbrack > 0) {
      String[] comps = c.substring(lbrack + 1, rbrack).split(",");
      if (comps != null) {
        if (comps.length != 3) {
          throw new IllegalArgumentException("Invalid color: " + c);
        } else {
          r = Integer.parseInt(comps[0].trim());
          g = Integer.parseInt(comps[1].trim());
          b = Integer.parseInt(comps[2].trim());
        }
      }
    }

    return new Color(r, g, b);
  }

  private RegionList[] allRegionLists;

  /**
   * Cache entry for one region file: toNotify holds the callbacks waiting on a load, and worker is
   * non-null while a background load is pending.
   */
  private class RegionData {

    final OrganismInfo organismInfo;
    final RegionFile target;
    WeakReference<ValuedGenome<RegionValue>> data; // null until a load has finished
    List<Fun<ValuedGenome<RegionValue>, Void>> toNotify = new CopyOnWriteArrayList<>();
    BdSwingxWorker worker;

    RegionData(OrganismInfo org, RegionFile reg) {
      organismInfo = org;
      target = reg;
    }

    // Maybe loads the data. If already loading, then notifies instead once finished.
    private void load() {
      if (worker == null) {
        worker = new BdSwingxWorker<ValuedGenome<RegionValue>, Void>() {
          protected void finishUp(boolean cancelled) {
            ValuedGenome<RegionValue> r = (ValuedGenome<RegionValue>) bdGet();
            // Data is set under the manager's lock before the callbacks run, so a request that
            // arrives meanwhile gets the data at once; only the callbacks run here are removed.
            synchronized (regionsVG) {
              data = new WeakReference<ValuedGenome<RegionValue>>(r);
              worker = null;
            }
            // The copy-on-write list iterates over a snapshot, so removing each callback during
            // the loop is allowed; callbacks run outside the lock, so other threads are not
            // blocked while they run.
            for (Fun<ValuedGenome<RegionValue>, Void> k : toNotify) {
              toNotify.remove(k);
              k.eval(r);
            }
          }

          protected ValuedGenome<RegionValue> compute(ProgressDone progress) {
            return performLoad(organismInfo, target);
          }

          // On failure the worker is cleared so that a later request starts a new load; queued
          // callbacks stay in toNotify and run when some later load finishes.
          protected void failed() {
            worker = null;
          }
        };
        worker.start(false);
      }
    }

    // Does the loading
    private void loadSynchronous() {
      ValuedGenome<RegionValue> r = performLoad(organismInfo, target);
      data = new WeakReference<ValuedGenome<RegionValue>>(r);
    }

    // Does the loading
    private ValuedGenome<RegionValue> performLoad(OrganismInfo organismInfo,
        RegionFile reg) {
      // When no table is returned, an empty one is used, so the result is an empty genome rather
      // than an error.
      Option<GenomeData> result = reg.retrieveGenomeData(true);
      GenomeData data = GenomeData.empty();
      if (result.isDefined()) {
        data = result.get();
      }
      Header hdr = data.header();
      Map<String, Color> colorMap = new HashMap<String, Color>();
      // Maps each logical column to its position in this file's header; stringValue treats a
      // negative position as an absent column and yields an empty string.
      final int[] inds = RegionList.columnOrders(hdr);
      final String regName = reg.name();
      ValuedRegionList<RegionValue> v = TblValuedRegionConverter.toValuedRegionListIgnoreUnknownChromosomes(
          organismInfo, data, new RowConverter<RegionValue>() {

                private String stringValue(Tuple t, int index) {
                  return inds[index] < 0 ? "" : t.s(inds[index]);
                }

                public ValuedRegion<RegionValue> convert(
                    OrganismInfo organismInfo, int chrom, Tuple t) {
                  final String annot = stringValue(t, RegionList.ANNOT_IDX());
                  final String colorStr = stringValue(t, RegionList.COLOR_IDX());
                  final String url = stringValue(t, RegionList.LINK_IDX());
                  final String event = stringValue(t, RegionList.EVENT_IDX());
                  // Parsed colours are cached per distinct string for this load only, so many rows
                  // sharing one colour parse it once. A parse failure becomes a UserInputException
                  // whose message is prefixed with the file name.
                  Color c = colorMap.get(colorStr);
                  if (c == null) {
                    try {
                      c = parseColor(colorStr);
                    } catch (IllegalArgumentException exc) {
                      throw new UserInputException(regName + ": " + exc.getMessage());
                    }

                    colorMap.put(colorStr, c);
                  }
                  final Color color = c;
                  RegionValue val = new RegionValue() {
                    public String getAnnotation() {
                      return annot;
                    }

                    public Color getColor() {
                      return color;
                    }

                    public int hashCode() {
                      return super.hashCode();
                    }

                    public String getEvent() {
                      return event;
                    }

                    public String getURL() {
                      return url;
                    }
                  };

                  // Region bounds are taken from tuple columns 0 and 1, not from the header-mapped
                  // columns used for the value fields.
                  return ValuedRegions.create(organismInfo,
                      chrom, t.d(0), t.d(1), val);
                }

                public Tuple convert(ValuedRegion<RegionValue> vr) {
                  return null;
                }

                public Header header() {
                  return null;
                }

                public Header valueHeader() {
                  return null;
                }

              }
      );
      return new ValuedGenome<RegionValue>(organismInfo, v);
    }
  }

  /**
   * Keyed by RegionFile.fullName(); its monitor is also the lock under which entries are created
   * and loaded data is published.
   */
  private final Map<String, RegionData> regionsVG = new HashMap<>();

  /**
   * Matches on the short name rather than the full-name key and returns an entry whose genome is
   * still held. Returns null when none is, whether it was never loaded, is still loading or has
   * been collected.
   */
  public Pair<RegionFile, ValuedGenome<RegionValue>> getLoadedRegionList(String name) {
    synchronized (regionsVG) {
      for (RegionData data : regionsVG.values()) {
        if (data.target.name().equals(name)) {
          ValuedGenome<RegionValue> vg = data.data != null ? data.data.get() : null;
          if (vg != null) {
            return new Pair<RegionFile, ValuedGenome<RegionValue>>(data.target, vg);
          }
        }
      }
      return null;
    }
  }

  /**
   * Removing the entry makes the next request create a fresh entry and reload. A load already
   * running still finishes on the removed entry and notifies the callbacks queued there.
   */
  public void invalidate(String fullName) {
    synchronized (regionsVG) {
      regionsVG.remove(fullName);
    }
  }

  public RegionFile[] getRegionFiles(String organism, String build) {
    return RegionList.allRegionFiles(organism, build);
  }

  public RegionList[] getRegionLists(String organism, String build) {
    return (RegionList[]) RegionList.allRegionFiles(organism, build);
  }

  /**
   * The callback is queued and a load started only when no live genome is cached; load starts no
   * second worker while one is pending, so concurrent requests share one load. A cached genome is
   * passed to the callback on the caller's thread after the lock is released.
   */
  public void getRegion(OrganismInfo organismInfo, RegionFile reg,
      Fun<ValuedGenome<RegionValue>, Void> k) {
    ValuedGenome<RegionValue> result = null;
    synchronized (regionsVG) {
      RegionData dat = regionsVG.get(reg.fullName());
      if (dat == null) {
        dat = this.new RegionData(organismInfo, reg);
        regionsVG.put(reg.fullName(), dat);
      }
      result = dat.data != null ? dat.data.get() : null;
      if (result == null) {
        dat.toNotify.add(k);
        dat.load();
      }
    }
    if (result != null) {
      k.eval(result);
    }
  }

  /**
   * Loads on the calling thread while holding the map lock, so other lookups wait for it; it
   * neither waits for nor reuses a pending background load.
   */
  public ValuedGenome<RegionValue> getRegionSynchronous(OrganismInfo organismInfo, RegionFile reg) {
    synchronized (regionsVG) {
      RegionData dat = regionsVG.get(reg.fullName());
      if (dat == null) {
        dat = this.new RegionData(organismInfo, reg);
        regionsVG.put(reg.fullName(), dat);
      }
      ValuedGenome<RegionValue> result = dat.data != null ? dat.data.get() : null;
      if (result == null) {
        dat.loadSynchronous();
        result = dat.data.get();
      }
      return result;
    }
  }

  /**
   * Trims the text and drops one trailing percent sign; null or unparseable text gives 0, e.g. "
   * 45% " gives 45 and "4.5" gives 0.
   */
  private int extractInteger(String s) {
    if (s == null) {
      return 0;
    }

    s = s.trim();

    if (s.endsWith("%")) {
      s = s.substring(0, s.length()-1);
    }
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException nfe) {
      return 0;
    }
  }

  public static String getFullName(RegionList reg) {
    return reg.fullName();
  }

  // //////////////////////////////////////////////////////////////////////////
  // Code for loading CNV regions
  // //////////////////////////////////////////////////////////////////////////
  private AnnotatedRegions loadCNVsV2(OrganismInfo info) throws FileFormatException {
    return loadCNVs(info, "DGV_variants.txt");
  }

  private AnnotatedRegions loadCNVsV1(OrganismInfo info) throws FileFormatException {
    return loadCNVs(info, "cnvs.txt");
  }

  /**
   * Tries DGV_variants.txt first and falls back to cnvs.txt; only when both fail is the second
   * failure's message rethrown as an unchecked CompletionException.
   */
  private AnnotatedRegions loadCNVs(OrganismInfo info) {
    try {
      return loadCNVsV2(info);
    } catch (FileFormatException ffe1) {
      try {
        return loadCNVsV1(info);
      } catch (FileFormatException ffe2) {
        throw new CompletionException(ffe2.getMessage());
      }
    }
  }

  private AnnotatedRegions loadCNVs(OrganismInfo orgInfo, String fileName) throws FileFormatException {
    final String path = "Organisms/" + orgInfo.species() + "/" + orgInfo.build() + "/" +
        fileName;

    RepeatableCNVLoader loader = new RepeatableCNVLoader(orgInfo);
    Outputable htmlFile;
    ValuedGenome<AnnotatedRegions.RegionData> vg = null;

    try {
      System.err.println("Trying to load CNVs from "+path);
      htmlFile = NexusUser.user().resourceStore().stream(path).get();
      vg = loader.loadCNVs(htmlFile.toStreamable().inputStream());
    } catch (NoSuchElementException nse) {
      throw new FileFormatException("Not existing CNVs " + path);
    }

    if (vg == null) {
      return AnnotatedRegions.empty();
    }

    return new AnnotatedRegions(vg, loader.columns());
  }

  //
  // A class that allows us to safely load object on demand
  //
  private class CNVRef {

    final OrganismInfo info;
    AnnotatedRegions cnvRegions;

    CNVRef(OrganismInfo info) {
      this.info = info;
    }

    /**
     * Loads at most once per reference, under the reference's own monitor; if loading throws, the
     * field stays null and the next call retries.
     */
    public synchronized AnnotatedRegions get() {
      if (cnvRegions == null) {
        cnvRegions = loadCNVs(info);
      }

      return cnvRegions;
    }
  }

  //
  // Code for loading CNV regions
  //
  private final Map<String, CNVRef> cnvRefMap = new HashMap<String, CNVRef>();

  /**
   * The map lock is held only to find or create the reference, so a slow CNV load blocks only
   * callers for the same organism name.
   */
  public AnnotatedRegions getCNVs(OrganismInfo info) {
    final String key = info.name();
    CNVRef ref;
    synchronized (cnvRefMap) {
      ref = cnvRefMap.get(key);
      if (ref == null) {
        ref = new CNVRef(info);
        cnvRefMap.put(key, ref);
      }
    }

    return ref.get();
  }
}
