/*
 * Synchronises an XML application descriptor with the page and component spec files found by the
 * nested filesets, as an Ant task. execute parses the descriptor into a DOM and scans each
 * fileset, recording files ending in .page or .jwc in two maps keyed by base name. It then walks
 * the existing page and component-type elements: matched entries leave the maps and may get a new
 * specification-path, and unmatched elements may be deleted. Whatever remains in the maps is
 * appended as new elements, and the DOM is written back over the same file.
 */
package org.mb.collectpages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Task extends MatchingTask
{
	/**
	 * Path of the descriptor. It is required (checked in execute) and is both read and
	 * overwritten.
	 */
	private String _application=null;
	private List _filesets=new ArrayList();
	private boolean _removeMissing=false;
	/**
	 * When true, matched elements get their specification-path replaced with the scanned path.
	 */
	private boolean _updateExisting=false;

	/**
	 * Maps base name to normalised path for scanned .page files. Entries are removed as existing
	 * elements claim them, so after updateExisting only new pages remain.
	 */
	private Map _newPages=new HashMap();
	private Map _newComponents=new HashMap();

	
	/**
	 * Called at the start of every execute so that entries from an earlier run of the same task
	 * instance do not carry into this one.
	 */
	public void reset() throws BuildException
	{
		_newPages.clear();
		_newComponents.clear();
	}

	public String getApplication()
	{
		return _application;
	}
	public void setApplication(String application)
	{
		this._application=application;
	}

	public boolean isRemoveMissing()
	{
		return _removeMissing;
	}
	public boolean isUpdateExisting()
	{
		return _updateExisting;
	}
	public void setRemoveMissing(boolean remove)
	{
		_removeMissing=remove;
	}
	public void setUpdateExisting(boolean update)
	{
		_updateExisting=update;
	}

	public void addFileset(FileSet set)
	{
		_filesets.add(set);
	}

	/**
	 * Order matters here: updateExisting must run before addNew because it drains the maps of
	 * names the descriptor already has.
	 */
	public void execute() throws BuildException
	{
		String application=getApplication();
		if(application==null)throw new BuildException("You must declare the application file",getLocation());

		reset();

		Document app=loadApplication(application);

		for(
			Iterator it=_filesets.iterator();
			it.hasNext();
		)
		{
			FileSet set=(FileSet)it.next();
			// Included file paths are relative to the fileset's base directory.
			DirectoryScanner ds=set.getDirectoryScanner(getProject());
			String[] files=ds.getIncludedFiles();
			for(int i=0;i<files.length;i++)handleFile(app,files[i]);
		}

		updateExisting(app);
		addNew(app);
		writeApplication(application,app);
	}

	private Document loadApplication(String application) throws BuildException
	{
		try
		{
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			DocumentBuilder db=dbf.newDocumentBuilder();
			return db.parse(application);
		}
		catch(ParserConfigurationException e)
		{
			throw new BuildException("Cannot create parser: "+e.getMessage(),e);
		}
		catch(SAXException e)
		{
			throw new BuildException("Cannot parse application file: "+e.getMessage(),e);
		}
		catch(IOException e)
		{
			throw new BuildException("Cannot read application file: "+e.getMessage(),e);
		}
	}
	private void writeApplication(String application, Document app)
		throws BuildException
	{
		try
		{
			TransformerFactory trf=TransformerFactory.newInstance();
			Transformer tr= trf.newTransformer();
			// The identity transformer does not carry the DOCTYPE over from the DOM, so its public
			// and system ids are copied into output properties by hand.
			DocumentType doctype=app.getDoctype();
			if(doctype!=null&&doctype.getPublicId()!=null)
				tr.setOutputProperty
					(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId() );
			if(doctype!=null&&doctype.getSystemId()!=null)
				tr.setOutputProperty
					(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId() );
			tr.setOutputProperty(OutputKeys.INDENT,"yes");
			DOMSource domSrc=new DOMSource(app);
			// Writes to the same path it was loaded from, replacing the file.
			StreamResult res=new StreamResult(application);
			tr.transform(domSrc,res);
		}
		catch(TransformerException e)
		{
			throw new BuildException(
				"Cannot save application file: "+e.getMessage(),e
			);
		}
	}

	private void handleFile(Document app,String filepath)
	{
		File file=new File(filepath);
		String filename=file.getName();

		if(filename.toLowerCase().endsWith(".page"))
		{
			// The name is cut at the first dot, so "Home.page" gives "Home" and "a.b.page" gives
			// "a". A later file with the same base name overwrites the earlier map entry.
			int idx=filename.indexOf('.');
			String name=filename.substring(0,idx);
			_newPages.put(name,normalizePath(filepath));
		}
		if(filename.toLowerCase().endsWith(".jwc"))
		{
			int idx=filename.indexOf('.');
			String name=filename.substring(0,idx);
			_newComponents.put(name,normalizePath(filepath));
		}
	}
	private String normalizePath(String path)
	{
		// Example: "pages\Home.page" becomes "/pages/Home.page".
		path=path.replace('\\','/');
		if(!path.startsWith("/"))
			path="/"+path;
		return path;
	}

	private void updateExisting(Document app)
	{
		Element root=app.getDocumentElement();

		updateNodeType(root,"page","name",				_newPages);
		updateNodeType(root,"component-type","type",	_newComponents);
	}
	private void updateNodeType(
		Element root,String nodeType,String nameAttribute,Map newElements
	)
	{
		// Removal is deferred because getElementsByTagName returns a live list, and detaching
		// nodes inside the loop would shift indices and skip elements.
		List removeNodes=new ArrayList();

		NodeList nodelist=root.getElementsByTagName(nodeType);
		int count=nodelist.getLength();
		for(int i=0;i<count;i++)
		{
			Node node=nodelist.item(i);
			NamedNodeMap attributes=node.getAttributes();
			// Elements lacking the name attribute are left untouched.
			Node namenode=attributes.getNamedItem(nameAttribute);
			if(namenode!=null)
			{
				String name=namenode.getNodeValue();
				String newpath=(String)newElements.get(name);
				if(newpath==null)
				{
					if(isRemoveMissing())
					{
						// The whitespace text node before a removed element is removed too, so no
						// empty indented line is left behind.
						Node prev=node.getPreviousSibling();
						if(prev!=null && prev.getNodeType()==Node.TEXT_NODE)
							removeNodes.add(prev);

						removeNodes.add(node);
					}
				}
				else
				{
					Node specnode=
						attributes.getNamedItem("specification-path");
					String specpath=specnode.getNodeValue();

					if(isUpdateExisting() && specpath!=newpath)
						specnode.setNodeValue(newpath);

					// Removing the name marks it as already present, so addNew will not create a
					// duplicate element for it.
					newElements.remove(name);
				}
			}
		}
		for(
			Iterator it=removeNodes.iterator();
			it.hasNext();
		)
		{
			Node node=(Node)it.next();
			root.removeChild(node);
		}
	}

	private void addNew(Document app)
	{
		// With nothing new, the tree gets no extra whitespace nodes.
		if(_newPages.size()+_newComponents.size()==0)return;

		Element root=app.getDocumentElement();

		// Marker text node at the end of the root. Every inserted node goes before it, so pages
		// come first, then components, and each block sits ahead of the closing blank lines.
		Node last=app.createTextNode("\n\n");
		root.appendChild(last);

		insertNodes(app,last,"page","name","specification-path",_newPages);
		insertNodes(
			app,last,
			"component-type","type","specification-path",_newComponents
		);
	}
	private void insertNodes(
		Document app,Node last,
		String tag,String nameAttr,String specAttr,Map newNodes
	)
	{
		if(newNodes.size()==0)return;

		Element root=app.getDocumentElement();

		// One newline-and-tab text node precedes each block, not each element.
		Node prefix=app.createTextNode("\n\t");
		root.insertBefore(prefix,last);

		List names=new ArrayList(newNodes.keySet());
		// Sorted by name so the output order does not depend on HashMap iteration order.
		Collections.sort(names);
		for(
			Iterator it=names.iterator();
			it.hasNext();
		)
		{
			String name=(String)it.next();
			String spec=(String)newNodes.get(name);

			Element newElement=app.createElement(tag);
			newElement.setAttribute(nameAttr,name);
			newElement.setAttribute(specAttr,spec);

			root.insertBefore(newElement,last);
		}
	}
}
