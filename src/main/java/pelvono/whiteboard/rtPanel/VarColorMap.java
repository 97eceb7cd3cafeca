package pelvono.whiteboard.rtPanel;

import java.util.HashMap;

import ri.core.riri.RiriSep;

//===================================================================================
/** Stores and maps some variable like :pcid to a color index.
  */ //=================================================================================
public class VarColorMap {
  private String                  _varName;
  private Integer                 _defaultColorNdx;
  private HashMap<String,Integer> _map = new HashMap<String,Integer>();




  //===========================================================================
  /** Constructor
    */// ==========================================================================
  public VarColorMap() { this(null); }
  public VarColorMap(String riri) {
    clear();
    addMapping(riri);
  }

  public void clear() {
    _varName = null;
    _defaultColorNdx = null;
    _map.clear();
  }

  public String getVarName() {return _varName;}

  //===========================================================================
  /** Add a mapping
	* @param riri
	<p>
	Anything up to and including the first '=' is dropped. The rest is split at
	level 3 into:
	<p><blockquote><tt>
		varName defaultColorNdx [dataValue colorNdx]*
	</tt></blockquote>
    e.g.
	<blockquote><tt>:pcid=0.goldSmiths=1.pcid=2.main=3.control=4</tt></blockquote>
	Pairs without a valid color index are reported and ignored.
	*/
  //===============================================================================
  public void addMapping(String riri) {
    if (riri == null)  return;
    int p = riri.indexOf("=");
    if (p >= 0)  riri = riri.substring(p+1); // Drop leading part if there is

    String[] sa = RiriSep.separateAtLevel(3, riri);
    int len = sa==null ? 0 : sa.length;
    if (len > 0) _varName = sa[0];
    if (len > 1) _defaultColorNdx = getIntegerFor(sa[1]);
    for(int i=2; i < len; i++) {
	  String dat = len>i ? sa[i] : null;
	  Integer ndx = len>++i ? getIntegerFor(sa[i]) : Integer.valueOf(-1);
	  if (dat != null && ndx != null && ndx >= 0) _map.put(dat,  ndx);
	  else System.out.println("Warning: VarColorMap.addMapping: illegal syntax in: '"+riri+"' (ignored)");
	}
  }

  private Integer getIntegerFor(String s) {
    try { return Integer.parseInt(s); }
    catch(Exception e) {/*gulp*/}
    return null;
  }


  //===========================================================================
  /** Return the color index for dataValue from the map. Returns the default
    * index if dataValue is null, or there is no entry in the map
    */
  //===============================================================================
  public Integer getColorIndexForValue(String dataValue) {
    if (dataValue == null) return _defaultColorNdx;
    if (_map.containsKey(dataValue))  return _map.get(dataValue);
    return _defaultColorNdx;
  }


  //===========================================================================
  /** Descriptive tostring
    */ //======================================================================
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Var="+_varName);
    sb.append(", defltNdx="+_defaultColorNdx);
	sb.append(", [");
    for (String data : _map.keySet()) {
	  sb.append(data+"="+_map.get(data)+" ");
    }
    sb.append("]");
    return sb.toString();
  }


  //===========================================================================
  /** test jig
    */ //======================================================================
  public static void main(String[] args) {
    VarColorMap m = new VarColorMap("");
	System.out.println(m.toString());
    m.clear();
    m.addMapping("");
    System.out.println(m.toString());
  }
}
