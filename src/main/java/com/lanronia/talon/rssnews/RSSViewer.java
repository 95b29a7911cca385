package com.lanronia.talon.rssnews;

import com.lanronia.talon.rssnews.intf.IRSSViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is responsible for showing a list of recent news as provided by the RSS feed.
 *
 */
public final class RSSViewer
	implements IRSSViewer
{
	/**
	 * The singleton instance
	 */
	private static RSSViewer instance = new RSSViewer();
	
	//the file to store the history
	private static final String HISTORY_XML = "history.xml";
	
	//the zip file containing the history
	private static final String HISTORY_ZIP = "history.zip";	
	
	//rss elements
	private static final String ELEMENT_RSS = "rss";
	/**
	 * These names serve both for reading feeds and for writing history.xml. The saved history is
	 * itself an rss/channel/item document that RSSHandler reads back.
	 */
	private static final String ELEMENT_CHANNEL = "channel";
	private static final String ELEMENT_ITEM = "item";
	private static final String ELEMENT_TITLE = "title";
	private static final String ELEMENT_LINK = "link";
	private static final String ELEMENT_DESCRIPTION = "description";
	private static final String ELEMENT_PUBDATE = "pubDate";
	private static final String ELEMENT_IMAGE = "image";
	private static final String ELEMENT_URL = "url";
	
	// a list which contains all history data 
	private List<NewsItem> historyItems;
	
    // a list which contains new items which should be displayed
	private List<NewsItem> itemsToDisplay;

	// a map which saves the notificationID associated with the NewsItem for later reference.
	private Map<Long, NewsItem> newsItemsMap;
	
	//A switch which indicates if the RSS reading process has historical content
	private boolean readFromHistory;

	private RSSViewer() { }
	
	public static RSSViewer getInstance() {
		return instance;
	}
	
	@Override
	public void start() {
		// Extension lookup, history loading and feed downloads all run on this worker. Only the
		// notification step goes to the UI thread through syncExec.
		Thread newsWorker = new Thread(new NewsFeed());
		newsWorker.start();
	}
	
	class NewsFeed
		implements Runnable
	{
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run(){
			// get extension point
			IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.lanronia.talon.rssnews.rssNewsFeed");
			
			List<String> urlList = Collections.synchronizedList(new ArrayList<String>());
			
			// get loaded extensions
			IExtension[] extensions = extensionPoint.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				// get configured contributions
				IConfigurationElement[] configurationElement = extensions[i].getConfigurationElements();
				// Each contribution to the rssNewsFeed extension point supplies one feed address
				// in its "url" attribute.
				for (int j = 0; j < configurationElement.length; j++) {
					// collect the feed URLs
					urlList.add(configurationElement[j].getAttribute("url"));
				}
			}
			
			// initialize map
			newsItemsMap = Collections.synchronizedMap(new HashMap<Long, NewsItem>());
			
			// create and read RSSFeeds
			createNewsItems(urlList);
		
			//Add Notifications to the RSS notification manager
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				@Override
				public void run()
				{
					// display the list of news items
		    		 if(itemsToDisplay != null && itemsToDisplay.size() > 0){
		    			 // Each item gets its own popup notification. Its id is mapped to the item
		    			 // so updateHistory can find it when that notification is closed.
		    			 for(Iterator<NewsItem> iterator = itemsToDisplay.iterator(); iterator.hasNext();){
		    				 NewsItem newsItem = iterator.next();
		    				 long notificationID =  RSSNotificationManager.INSTANCE.addRSSNotification(newsItem.getTitle(), newsItem.getDescription(), newsItem.getLink(), newsItem.getImageURL());
		    				 newsItemsMap.put(notificationID, newsItem);
		    			 }		    				 
		    		 }
				}
			});
		}
	}
	
	/**
	 * internal class implements the SAX parser which parses the different xml nodes and store them in a list
	 *
	 */
	private class RSSHandler extends DefaultHandler
	{
		/**
		 * Holds the open element names from the root down, so stack.get(0) is the document root.
		 */
		private Stack<String> stack = new Stack<String>();
		private StringBuffer buf;
		private NewsItem item;
		private String imageURL;
		
		// StartElement Call Back Method
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
		  // Push before the checks so the depth test sees this element. An item counts only as
		  // rss/channel/item, where the stack size is 3.
		  stack.push(qName);
		  
		  if (ELEMENT_IMAGE.equals(qName)){
			  // A non-null imageURL marks that a <url> should be taken as the image address. In a
			  // feed it is never reset, so every later item keeps the channel's image.
			  imageURL = new String();
		  }else if (ELEMENT_URL.equals(qName) || ELEMENT_TITLE.equals(qName) || ELEMENT_LINK.equals(qName) || ELEMENT_DESCRIPTION.equals(qName) || ELEMENT_PUBDATE.equals(qName)){
			  // <url> text is always collected. Title, link, description and pubDate are collected
			  // only inside an item, so channel-level values are ignored.
			  if(ELEMENT_URL.equals(qName) || item != null)
		      	buf = new StringBuffer();
		  }else if(ELEMENT_ITEM.equals(qName) && ELEMENT_CHANNEL.equals(stack.get(1)) && ELEMENT_RSS.equals(stack.get(0)) && stack.size() == 3) {
			  //A new item has to be created
			item = new NewsItem();
		  }
		}

		// EndElement Call Back Method
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// Popped first. The handling below decides by qName alone.
			stack.pop();
			
		  // get the image URL as soon it is available
		  if(imageURL != null && ELEMENT_URL.equals(qName)){
			  imageURL = buf.toString().trim();
			  buf = null;
		  }
		  
		  // store the values of the current item
		  if(item != null){
			  // A non-null buf means a field started inside the current item. Nulling it after
			  // each field stops text between elements from being appended.
			  if(buf != null){
				  if (ELEMENT_TITLE.equals(qName)){
					  item.setTitle(buf.toString().trim());
					  buf = null;
				  }else if (ELEMENT_LINK.equals(qName)){
					  item.setLink(buf.toString().trim());
					  buf = null;
				  }else if (ELEMENT_DESCRIPTION.equals(qName)){
					  item.setDescription(buf.toString().trim());
					  buf = null;
				  }else if (ELEMENT_PUBDATE.equals(qName)){
					  // Feeds give a date text. History stores getTime() milliseconds, which the
					  // fallback reads. If the fallback also fails, the exception leaves
					  // endElement and ends that parse.
					  try{
						  //a String has been read (initial state)
						  item.setPubDate(new Date(buf.toString().trim()));
					  } catch(Exception e) {
						  //the saved value is a plain long value (stored history)
						  item.setPubDate(new Date(Long.parseLong(buf.toString())));
						}
					  buf = null;
				  }
			  }else if (ELEMENT_ITEM.equals(qName)){
				  // On </item> the item takes the most recent image address. The history writes
				  // each item's own image before it, so there it serves that item alone.
				  item.setImageURL(imageURL);
				  if(readFromHistory){
					  imageURL = null;
				  }
				  // History items are kept only with a non-blank title and link. Feed items are
				  // shown only if no history item equals them on all five fields, so a changed
				  // description or date shows an item again.
				  if(readFromHistory){
					  //From History: add items with a title and a link
					  if(!StringUtils.isBlank(item.title) && !StringUtils.isBlank(item.link)){
						  historyItems.add(item);  
					  }
				  }else{
					  //From RSS: add only the items that have not yet been downloaded (stored in history)
					  if(!historyItems.contains(item)){
						  itemsToDisplay.add(item);
					  }
				  }
					 // Cleared so text after </item> is not stored into this item.
					 item = null;
			  }
		  }
		}

		// Characters Call Back Method
		@Override
		public void characters(char ch[], int start, int length) throws SAXException
		{
			 // One element's text can arrive in several chunks, so chunks are appended.
			 if(buf != null)
		        buf.append(new String(ch, start, length));
		}
	}	
	
	/**
	 * This method will parse the given list of RSSFeeds's URL and store them in a list 
	 */
	private void createNewsItems(List<String> urlList) {
		// History must be loaded before the feeds are parsed, because feed items are filtered
		// against historyItems.
		historyItems = Collections.synchronizedList(new ArrayList<NewsItem>());
		itemsToDisplay = Collections.synchronizedList(new ArrayList<NewsItem>());
		SAXParser parser = null;
		File file = null;
    	
    	try {
    		// Set only for the history parse and reset in finally. Feed parsing therefore always
    		// fills itemsToDisplay, even when no history exists.
    		readFromHistory = true;
	    	parser = SAXParserFactory.newInstance().newSAXParser();
	    	// A missing zip or unreadable XML only leaves historyItems empty.
	    	file = getFileFromZip();
	    	parser.parse(file, new RSSHandler());
    	} catch (Exception e) {
			//no history stored.
		} finally {
			//clean up
		  readFromHistory = false;
		  if(file != null){
	    	  // The extracted XML is removed after reading. Only history.zip persists between
	    	  // runs.
	    	  file.delete();
	      }
		}
    	
    	parseURLs(urlList);
	}
	
	/**
	 * This method extracts the history.xml from the history.zip and gets the File
	 */
	private File getFileFromZip(){
		//extract history.xml from history.zip
		String inFilename = Platform.getLocation().append(HISTORY_ZIP).toString();
	    try{
	    	ZipInputStream in = new ZipInputStream(new FileInputStream(inFilename));	    		    	
	    	in.getNextEntry();
	    	// Extracted into the current workspace, which may have moved since the zip was written.
	    	OutputStream out = new FileOutputStream(Platform.getLocation().append(HISTORY_XML).toFile());
	    	byte[] buf = new byte[1024];
	    	int len;
	    	// Copies in 1024-byte chunks until read returns -1 at the end of the entry.
	    	while ((len = in.read(buf)) > 0) {
	    		out.write(buf, 0, len);
	    	}
	    	out.close();
	    	in.close();
	    }catch (IOException e){ /*do nothing*/ }
	    return Platform.getLocation().append(HISTORY_XML).toFile();
	}
	
	/**
	 * creates a SAX parser which does not resolve external entities of the downloaded feeds
	 */
	private static SAXParser createFeedParser() throws Exception {
		// External entities and external DTD loading are turned off for downloaded feeds. A
		// feature this parser does not know is skipped instead of failing.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		String[] disabledFeatures = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : disabledFeatures) {
			try {
				factory.setFeature(feature, false);
			} catch (Exception e) {
				//feature not supported by this parser
			}
		}
		return factory.newSAXParser();
	}
	
	/**
	 * parse the given List of URLs
	 */
	private void parseURLs(List<String> urlList){
		InputStream in = null;
		try{
			// One parser serves every URL in turn. A URL that can't be read or parsed is skipped,
			// and later URLs are still read.
			SAXParser parser = createFeedParser();

			for(Iterator<String> iterator = urlList.iterator(); iterator.hasNext();){
				try{
					URL url = new URL(iterator.next());
					in = url.openStream();
					parser.parse(in, new RSSHandler());
				}catch (Exception e){ /*skip this feed*/ }
			}

		}catch (Exception e){ /*do nothing*/ } 
		finally {
			try{
				if(in != null){
					in.close();
				}
			}catch (IOException e){ /*do nothing*/ }
		}
	}

	/**
	 * Update the  persistent storage
	 */
	@Override
	public void updateHistory(){
		// Only items whose notification was closed join the history, so items left open show again
		// on the next start.
		List<Long> closedNotificationIDs = RSSNotificationManager.INSTANCE.getClosedNotificationIDs();
		for(Iterator<Long> iterator = closedNotificationIDs.iterator(); iterator.hasNext();){
			Long notificationId = iterator.next();
			NewsItem newsItem = newsItemsMap.get(notificationId);
			// Ids without an entry in newsItemsMap are skipped.
			if(newsItem != null){
				historyItems.add(newsItem);
			}
		}
		
		try {
			//create a new xml document
			Document document = DocumentHelper.createDocument();
			// Same rss/channel/item layout RSSHandler expects, with pubDate written as
			// milliseconds for its fallback parse.
			Element root = document.addElement( ELEMENT_RSS );
			Element channelElement = root.addElement( ELEMENT_CHANNEL );
			
			for(Iterator<NewsItem> iterator = historyItems.iterator(); iterator.hasNext();){
				NewsItem newsItem = iterator.next();
				//write the image url if it exists
				if(!StringUtils.isBlank(newsItem.getImageURL())){
					// Written before its item so the reader has the image address when it reaches
					// </item>.
					Element imageElement = channelElement.addElement( ELEMENT_IMAGE );
			    	Element urlElement = imageElement.addElement( ELEMENT_URL );
			    	urlElement.addText(newsItem.getImageURL());
				}

				Element itemElement = channelElement.addElement( ELEMENT_ITEM );
				Element titleElement = itemElement.addElement( ELEMENT_TITLE );
				// CDATA keeps markup in feed text from being parsed as elements when the history
				// is read back.
				titleElement.addCDATA(newsItem.getTitle());
				Element linkElement = itemElement.addElement( ELEMENT_LINK );
				linkElement.addCDATA(newsItem.getLink());
				Element descriptionElement = itemElement.addElement( ELEMENT_DESCRIPTION );
				descriptionElement.addCDATA(newsItem.getDescription());
				// An item without a pubDate is saved without one and read back without one.
				if(newsItem.getPubDate() != null){
					Element pubDateElement = itemElement.addElement( ELEMENT_PUBDATE );
					pubDateElement.addText(newsItem.getPubDate().getTime()+"");
				}

				
				File file =	Platform.getLocation().append(HISTORY_XML).toFile();
				// UTF-8, as the XML declaration says, whatever the platform's charset.
				FileWriter out = new FileWriter( file, StandardCharsets.UTF_8 );
				OutputFormat outformat = OutputFormat.createPrettyPrint();
				XMLWriter writer = new XMLWriter( out, outformat );
				writer.write( document );
				writer.close();
				//create a zip
				createZip(file.getPath());
				// Cleared only after a write completes. On an exception the flag stays set, and
				// the next popup close tries again.
				RSSNotificationManager.INSTANCE.setShouldUpdateHistory(false);

			}
		} catch (Exception e) {
			//could not write xml
		} 
	}	
	
	/**
	 * This method creates a zip file and stores the file with the given path
	 */
	private void createZip(String path){
		byte[] buf = new byte[1024];
		try {
			String outFilename = Platform.getLocation().append(HISTORY_ZIP).toString();
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));

			// Compress the files
			FileInputStream in = new FileInputStream(path);
			// The entry is named with the full path given. getFileFromZip ignores that name and
			// extracts into the current workspace.
			out.putNextEntry(new ZipEntry(path));

			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			// Complete the entry
			out.closeEntry();
			in.close();

			// Complete the ZIP file
			out.close();
			File file = new File(path);
			// The plain XML is removed once zipped.
			file.delete();
		} catch (IOException e) {
			//do nothing
		}

	}

	/**
	 * Equality and hash cover all five fields. An item whose image address, description or date
	 * differs counts as new against the history.
	 */
	static class NewsItem{
		private String imageURL;
		
		private String title;
		
		private String link;
		
		private String description;
		
		private Date pubDate;
		
		protected String getImageURL() {
			return imageURL;
		}
		
		protected void setImageURL(String imageURL) {
			this.imageURL = imageURL;
		}
		
		protected String getTitle() {
			return title;
		}
		
		protected void setTitle(String title) {
			this.title = title;
		}
		
		protected String getLink() {
			return link;
		}
		
		protected void setLink(String link) {
			this.link = link;
		}
		
		protected String getDescription() {
			return description;
		}
		
		protected void setDescription(String description) {
			this.description = description;
		}
		
		protected Date getPubDate() {
			return pubDate;
		}
		
		protected void setPubDate(Date pubDate) {
			this.pubDate = pubDate;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			result = prime * result + ((link == null) ? 0 : link.hashCode());
			result = prime * result + ((description == null) ? 0 : description.hashCode());
			result = prime * result + ((pubDate == null) ? 0 : pubDate.hashCode());
			result = prime * result + ((imageURL == null) ? 0 : imageURL.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NewsItem other = (NewsItem) obj;
			if (title == null) {
				if (other.title != null)
					return false;
			} else if (!title.equals(other.title))
				return false;
			if (link == null) {
				if (other.link != null)
					return false;
			} else if (!link.equals(other.link))
				return false;
			if (description == null) {
				if (other.description != null)
					return false;
			} else if (!description.equals(other.description))
				return false;
			if (pubDate == null) {
				if (other.pubDate != null)
					return false;
			} else if (!pubDate.equals(other.pubDate))
				return false;
			if (imageURL == null) {
				if (other.imageURL != null)
					return false;
			} else if (!imageURL.equals(other.imageURL))
				return false;
			return true;
		}
		
	}
}
