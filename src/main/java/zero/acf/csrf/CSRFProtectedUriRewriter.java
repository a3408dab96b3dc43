package zero.acf.csrf;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.api.html.Target;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtector;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.utils.URIUtils;

/**
 * <p>This filter understands which element/attribute pairs 
 * contain addresses, and injects CSRF tokens (if needed) 
 * for those addresses.
 * A <code>&lt;base href=... /&gt;</code> tag which does not
 * point to a secure location is dropped from the document.</p>
 * <p>If the document contains a reference to 
 * <code>dojo.js</code>, patch scripts are inserted after it.</p>
 * <p>The element/attribute pairs to rewrite are
 *	provided by the rules in the configuration.</p>
 * <p>If an URI needs CSRF token, we use
 * {@link zero.core.security.CSRFProtector#getProtectedUri(URI)}
 * to create a new URI.</p>
 * <p> This filter doesn't work with other URI rewriter to modify the same
 * URI values.<br />
 * To ensure that we can actually generate the correct CSRF token,
 * we check the subject in global context and reauthenticate the
 * user if necessary.<br />
 * Because this filter adds additional attributes/elements,
 * there might be issues when multiple filters work together.</p>
 */
@SuppressWarnings("deprecation")
public class CSRFProtectedUriRewriter extends Filter{
	/* ---------------------------------------------------------------------- */
	/* definitions */
	/* ---------------------------------------------------------------------- */
	private static String CLS = CSRFProtectedUriRewriter.class.getName();

	private static Logger logger = Logger.getLogger(CLS, "zero.acf.resource.messages");
	
	/* ---------------------------------------------------------------------- */
	/* inner definitions */
	/* ---------------------------------------------------------------------- */
	//about target
	public static final String TAG = "tag";
	public static final String ATTRIBUTE = "attribute";
	public static final String ENCODING_TYPE = "enc-type";
	public static final String ENCODING_TYPE_URI = "uri";
	public static final String ENCODING_TYPE_FORM = "form";
	enum EncodingType {URI, FORM};

	/* ---------------------------------------------------------------------- */
	/* holder of enclosed value */
	/* ---------------------------------------------------------------------- */
	private Map<String, Map<String, EncodingType>> _rewritableElements;
	
	private static final class ScriptPatch{
		public final String scriptSuffix;
		public final List<String> patchScripts;
		public ScriptPatch(String s, List<String> l){
			scriptSuffix = s;
			patchScripts = l;
		}
	}
	private List<ScriptPatch> _patchableScripts;

	/**
	 * Certain implementations of scripts need extra patch scripts
	 * so that the script can automatically retrieve CSRF tokens.
	 * The patch scripts themselves get tokens when script sources
	 * are protected.
	 */
	private boolean _scriptsNeedCSRFProtection = false;
	private List<String> _scriptsToBeAttached = new ArrayList<String>();

	/* ---------------------------------------------------------------------- */
	/* methods */
	/* ---------------------------------------------------------------------- */
	/**
	 * <p>Creates an instance of <code>CSRFProtectedUriRewriter</code>.</p>
	 * <p>The <code>filterRule</code> must contain at least one target;
	 * the first one is used and its scope must be <code>default</code>
	 * or an empty string (<code>""</code>).<br />
	 * Each of its rules must have the attributes <code>tag</code>
	 * and <code>attribute</code>, and may have <code>enc-type</code>.</p>
	 * <p>In the xml file, the attribute <code>enc-type</code>
	 * can be used with any xml tags to change the way to add 
	 * token to the URI. If the value is <code>form</code>, 
	 * the token is added as a form variable. 
	 * Otherwise, it is added as a query parameter.
	 * The default value is <code>URI</code>.</p>
	 *
	 * @param next
	 * 		the next AbstractFilter in the filter chain
	 * @param filterRule
	 * 		the FilterRule containing the filtering rule
	 * 		to be processed by this FilterHandler
	 * @param isProcess
	 * 		Boolean parameter that indicates whether or not the rule
	 * 		should be processed
	 * @param defaultEncoding
	 * 		the default encoding to apply to the posted document
	 * @throws ActiveContentException
	 * 		preconditions are not met
	 */
	public CSRFProtectedUriRewriter(final AbstractFilter next, final FilterRule filterRule, 
					final Boolean isProcess, final String defaultEncoding) throws ActiveContentException {
		super(next, filterRule, isProcess, defaultEncoding);
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "CSRFProtectedUriRewriter", new Object[]{next, filterRule, isProcess});
		}
		if(filterRule.getTarget().size() < 1){
			throw new IllegalArgumentException(CLS+" tolerates only one target");
		}
		Target target = filterRule.getTarget().get(0);
		String scope = target.getScope();
		if(!"default".equals(scope) && !"".equals(scope)){
			throw new IllegalArgumentException(CLS+" tolerates only rules with global scope");
		}
		//iterate over the rules to collect the rewritable element/attribute pairs
		_rewritableElements = new HashMap<String, Map<String, EncodingType>>();
		for(Iterator rules = target.getRules().iterator(); rules.hasNext();){
			Map<String, String> rule = (Map)rules.next();
			//we only accept rules with small attribute sets
			if(!rule.containsKey(TAG) || !rule.containsKey(ATTRIBUTE) ||
				(rule.size() !=2 && (rule.size() != 3 || !rule.containsKey(ENCODING_TYPE)))){
				throw new IllegalArgumentException(CLS+" requires rules with attributes ``"+
										TAG+"'' , ``"+ATTRIBUTE+
										"''  and (optional)  ``"+ENCODING_TYPE+"''");
			}

			String tag = rule.get(TAG).toLowerCase();
			String attribute = rule.get(ATTRIBUTE).toLowerCase();
			
			//the default value is URI
			EncodingType encType = EncodingType.URI;
			if(ENCODING_TYPE_FORM.equalsIgnoreCase(rule.get(ENCODING_TYPE))){
				encType = EncodingType.FORM;
			}
			
			//register the attribute for the tag
			if(_rewritableElements.containsKey(tag)){
				_rewritableElements.get(tag).put(attribute, encType);
			}else{
				Map<String, EncodingType> attrMap = new HashMap<String, EncodingType>();
				attrMap.put(attribute, encType);
				_rewritableElements.put(tag, attrMap);
			}
			if("script".equals(tag) && "src".equals(attribute)){
				_scriptsNeedCSRFProtection = true;
			}
		}
		
		/*
		 * We need to find common CSRF scripts
		 * so we patch them for client-side script.
		 */
		String ctxRoot = (String)GlobalContext.zget("/config/contextRoot", "");
		//now generate patch scripts for iteration
		List<String> dojoPatchScripts = new ArrayList<String>();
		dojoPatchScripts.add(ctxRoot+"/zero/js/csrfBasic.js");
		dojoPatchScripts.add(ctxRoot+"/zero/js/csrfDojo.js");
		_patchableScripts = new ArrayList<ScriptPatch>();
		_patchableScripts.add(new ScriptPatch("dojo.js.uncompressed.js", dojoPatchScripts));
		_patchableScripts.add(new ScriptPatch("dojo.js", dojoPatchScripts));
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "CSRFProtectedUriRewriter");
		}
	}

	/**
	 * Must guarantee that <code>/request/subject/remoteUser</code>
	 * is within the global context before allowing
	 * filtering.
	 */
	@Override
	public final boolean needsToBeFiltered() {
		boolean needsToBeFiltered = super.needsToBeFiltered();
		if(needsToBeFiltered){
			if(!(needsToBeFiltered = GlobalContext.zcontains("/request/subject/remoteUser"))){
				TokenService.validateToken();
				needsToBeFiltered = GlobalContext.zcontains("/request/subject/remoteUser");
			}
		}
		return needsToBeFiltered;
	}
	
	/**
	 * <p>Checks if the element is one that contains part of an URI.
	 * If it is, modify the URI with token.</p>
	 * <p>If the element is &lt;base href=&gt; and the
	 * URI is not secure, the element is dropped.</p>
	 *
	 * @param uri
	 * 		namespace URI of the XML element
	 * @param localName
	 * 		local name of the XML element
	 * @param qName
	 * 		the qualified name of the XML element
	 * @param attrs
	 * 		the attributes of the XML element parsed from the
	 * 		XML input document
	 * @param applicableRules	 
	 * 		a List of rules applicable at the current element's scope
	 * @throws SAXException
	 * 		if one of our filters throws an exception
	 */	
	public final void startElement2(String uri, String localName, String qName, Attributes attrs, List applicableRules) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startElement2", new Object[]{uri, localName, qName, attrs});
		}
	
		int attrLength = (attrs == null ? 0 : attrs.getLength());
		CSRFAttributes nattrs;
		//for performance sake, we significantly improve the performance of cases with zero attributes
		if(attrLength == 0){
			nattrs = null;
		}else{
			nattrs = new CSRFAttributes(attrs);
		}
		String localNameInLowerCase = localName.toLowerCase();
		if("base".equals(localNameInLowerCase)){
			for(int i=0;i<attrLength;i++){
				String attr = nattrs.getLocalNameInLowerCase(i);
				if("href".equals(attr)){
					String baseUriStr = nattrs.getValue(i);
					try{
						URI baseUri = new URI(baseUriStr);
						if(CSRFProtector.isSecureBASETag(baseUri)){
							continue;
						}else{
							if(logger.isLoggable(Level.SEVERE)){
								logger.logp(Level.SEVERE, CLS, "startElement2", "document.refers.remote.server.error"
								, new String[]{(String)GlobalContext.zget("/request/uri"), baseUriStr});
							}
						}
					}catch(URISyntaxException e){
						if(logger.isLoggable(Level.SEVERE)){
							logger.logp(Level.SEVERE, CLS, "startElement2", "document.contains.illegal.href.error"
							, new String[]{(String)GlobalContext.zget("/request/uri"), baseUriStr});
						}
					}
					//an insecure or illegal base tag is not passed on
					return;
				}
			}
		}
		
		/*
		 * Next we check the script to see if it is one of the
		 * scripts we need to patch
		 */
		if("script".equals(localNameInLowerCase)){
			Iterator<ScriptPatch> p;
			ScriptPatch patch = null;
			search:for(int i=0;i<attrLength;i++){
				String attr = nattrs.getLocalNameInLowerCase(i);
				if("src".equals(attr)){
					String val = nattrs.getValue(i);
					for(p=_patchableScripts.iterator();p.hasNext();){
						patch = p.next();
						if(val.endsWith(patch.scriptSuffix)){
							_scriptsToBeAttached.addAll(patch.patchScripts);
							break search;
						}
					}
					break;
				}
			}
		}

		/*
		 * Now we check the attribute one by one
		 */
		Map<String, EncodingType> uriAttrs;
		AttributesImpl formFieldAttrs = null;
		String prefix = null;
		if(_rewritableElements.containsKey(localNameInLowerCase)){
			uriAttrs = _rewritableElements.get(localNameInLowerCase);
			for(int i=0;i<attrLength;i++){
				String attr = nattrs.getLocalNameInLowerCase(i);
				if(uriAttrs.containsKey(attr)){
					String uriAttrVal = nattrs.getValue(i);
					/*
					 * We attempt to construct an URI
					 * from the attribute value.
					 */
					try{
						URI oldLoc = new URI(uriAttrVal);
						if(CSRFProtector.doIncludeProtection(oldLoc)){

							if(uriAttrs.get(attr) == EncodingType.FORM){
								// construct the AttributesImpl used to generate the field
								formFieldAttrs = new AttributesImpl();
								formFieldAttrs.addAttribute(null,"type",null,"NAME_TOKEN_GROUP", "hidden");
								formFieldAttrs.addAttribute(null,"name",null,"CDATA", "Pzcsrf");
								formFieldAttrs.addAttribute(null,"value",null,"CDATA", CSRFProtectorInternals.getAuthenticator(oldLoc));				
								int pos = (qName == null ? -1 : qName.indexOf(':'));
								prefix = (pos > 0 ? qName.substring(0, pos) : null);
							}else{
								
								URI newLoc = CSRFProtector.getProtectedUri(oldLoc);
								nattrs.setValue(i, newLoc.toASCIIString());
							}
						}
					}catch(URISyntaxException e){
						if(logger.isLoggable(Level.WARNING)){
							logger.logp(Level.WARNING, CLS, "startElement2", "document.contains.illegal.uri.warning"
							, new Object[]{attr, localName, GlobalContext.zget("/request/uri"), uriAttrVal});
						}						
					}
				}
			}
		}

		next.startElement(uri, localName, qName, nattrs);
		// append new input to the form
		if (formFieldAttrs != null) {
			String ln = "INPUT";
			String qn = (prefix == null ? ln : prefix + ':' + ln);
			next.startElement(null, ln, qn, formFieldAttrs);
			next.endElement(null, ln, qn);
		}
		
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startElement2");
		}
	}

	/**
	 * Inserts scripts which are patches for CSRF vulnerabilities
	 * for various javascript libraries.
	 */
	public final void endElement2(String uri, String localName, String qName) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endElement2", new Object[]{uri, localName, qName});
		}
		next.endElement(uri, localName, qName);
		if("script".equalsIgnoreCase(localName) && _scriptsToBeAttached.size() > 0){
			int pos = (qName == null ? -1 : qName.indexOf(':'));
			String prefix = (pos > 0 ? qName.substring(0, pos) : null);
			insertPatchScripts(prefix);
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endElement2", new Object[]{uri, localName, qName});
		}
	}

	/**
	 * This method inserts some patch scripts so that
	 * the browser loads those scripts to avoid CSRF vulnerabilities.
	 * @param prefix
	 * 		the namespace prefix for the inserted elements, or <code>null</code>
	 */
	private final void insertPatchScripts(String prefix) throws SAXException{
		String scriptURI;
		while(_scriptsToBeAttached.size()>0){
			scriptURI = URIUtils.getRelativeUri(_scriptsToBeAttached.get(0));
			if(_scriptsNeedCSRFProtection){
				scriptURI = CSRFProtector.getProtectedUri(scriptURI);
			}
			AttributesImpl scriptAttrs = new AttributesImpl();
			scriptAttrs.addAttribute(null, "type", null, "NAME_TOKEN_GROUP", "text/javascript");
			scriptAttrs.addAttribute(null, "src", null, "CDATA", scriptURI);
			_scriptsToBeAttached.remove(0);
			String ln = "script";
			String qn = prefix == null ? ln : prefix + ':' + ln;
			next.startElement(null, ln, qn, scriptAttrs);
			next.endElement(null, ln, qn);
		}
	}
	
	/**
	 * This class wraps the input attributes, keeping
	 * modified values and cached lower-case local names.  
	 *
	 */
	private static class CSRFAttributes implements Attributes{
		private final Attributes attrs;
		private final String[] modifiedValue;
		private final String[] localNameInLowerCase;
		/**
		 * Construct a new uncommited CSRFAttribute object.
		 * @param attrs
		 * 		the underlying {@link org.xml.sax.Attributes}.
		 */
		private CSRFAttributes(Attributes attrs){
			this.attrs = attrs;
			this.modifiedValue = new String[attrs.getLength()];
			this.localNameInLowerCase = new String[attrs.getLength()];
		}
		
		public final int getIndex(String qName) {
			return attrs.getIndex(qName);
		}

		public final int getIndex(String uri, String localName) {
			return attrs.getIndex(uri, localName);
		};

		public final int getLength() {
			return attrs.getLength();
		}

		public final String getLocalName(int index) {
			return attrs.getLocalName(index);
		}

		public final String getQName(int index) {
			return attrs.getQName(index);
		}

		public final String getType(int index) {
			return attrs.getType(index);
		}

		public final String getType(String qName) {
			return attrs.getType(qName);
		}

		public final String getType(String uri, String localName) {
			return attrs.getType(uri, localName);
		}

		public final String getURI(int index) {
			return attrs.getURI(index);
		}
		
		public final String getValue(int index) {
			String value = modifiedValue[index];
			if(value == null){
				value = modifiedValue[index] = attrs.getValue(index);
			}
			return value;
		}

		public final String getValue(String qName) {
			int index = getIndex(qName);
			return index < 0 ? null : getValue(index);
		}
		
		public final String getValue(String uri, String localName) {
			int index = getIndex(uri, localName);
			return index < 0 ? null : getValue(index);
		}

		private final void setValue(int index, String value) {
			modifiedValue[index] = value;
		}
		
		private final String getLocalNameInLowerCase(int index){
			String value = localNameInLowerCase[index];
			if(value == null){
				value = localNameInLowerCase[index] = attrs.getLocalName(index).toLowerCase();
			} 
			return value;
		}
	}
}
