/*
 * Collects recipients, subject and body for an IconMail and sends it through the Context. The
 * fields are filled either by chained setters or by buildFromPage, which reads an XML page into
 * MailConfig, fills its ${key} macros from an object's info and parses the page again. send copies
 * the collected fields onto a new IconMail. The StringList overloads replace a recipient list,
 * while the List and single-user methods append to the current one.
 */
package com.valmeno.utilsspring.utils.common;

import com.matrixone.apps.domain.DomainObject;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import matrix.db.Context;
import matrix.db.IconMail;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class Mail {
	private Context context;
	private StringList toList;
	private StringList ccList;
	private StringList bccList;
	private String body;
	private String subject;

	public Mail(Context context) {
		this.context = context;
		toList = new StringList();
		ccList = new StringList();
		bccList = new StringList();
		body = "";
		subject = "";
	}

	public Mail setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public Mail setBody(String body) {
		this.body = body;
		return this;
	}

	/**
	 * The given StringList itself becomes the field, so later addToUser calls append to the
	 * caller's list.
	 */
	public Mail addToList(StringList toList) {
		this.toList = toList;
		return this;
	}

	public Mail addCcList(StringList ccList) {
		this.ccList = ccList;
		return this;
	}

	public Mail addBccList(StringList bccList) {
		this.bccList = bccList;
		return this;
	}

	/**
	 * Appends each user in turn, keeping any recipients added earlier.
	 */
	public Mail addToList(List<String> toList) {
		toList.forEach(user -> addToUser(user));
		return this;
	}

	public Mail addCcList(List<String> ccList) {
		ccList.forEach(user -> addCcUser(user));
		return this;
	}

	public Mail addBccList(List<String> bccList) {
		bccList.forEach(user -> addBccUser(user));
		return this;
	}

	public Mail addToUser(String user) {
		toList.add(user);
		return this;
	}

	public Mail addCcUser(String user) {
		ccList.add(user);
		return this;
	}

	public Mail addBccUser(String user) {
		bccList.add(user);
		return this;
	}

	public static Mail buildFromPage(Context context, String pageName, String objectId)
			throws MatrixException, JAXBException {
		Mail mailer = new Mail(context);
		// The page is parsed twice. This first pass only supplies the macro list; the second pass
		// reads subject, body and recipients from the text after substitution.
		String pageContent = DataUtils.readPage(context, pageName);
		JAXBContext jaxbContext = JAXBContext.newInstance(MailConfig.class);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		// DTDs and external entities are not allowed in mail pages
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		StringReader reader = new StringReader(pageContent);
		MailConfig conf = (MailConfig) unmarshaller.unmarshal(createXmlReader(inputFactory, reader));
		Map replacements = new HashMap();
		// With no object id or no macros the replacement map stays empty, and the second parse
		// sees the unchanged page.
		if ((objectId != null) && (conf.macros != null && conf.macros.size() > 0)) {
			StringList sl = new StringList();
			conf.macros.forEach(macro -> sl.add(macro.value));
			// Each macro value is used as a select expression, and its result is stored under the
			// macro key. A macro with key "n" and value "name" replaces "${n}" with the object's
			// name.
			Map objectInfo = DomainObject.newInstance(context, objectId).getInfo(context, sl);
			conf.macros.forEach(macro -> replacements.put(macro.key, objectInfo.get(macro.value)));
		}
		// Substitution runs on the whole page text, not only on the subject and body.
		pageContent = replaceMacros(replacements, pageContent);
		reader = new StringReader(pageContent);
		conf = (MailConfig) unmarshaller.unmarshal(createXmlReader(inputFactory, reader));
		// Missing elements keep the empty-string defaults set in the constructor.
		if (conf.body != null) {
			mailer.setBody(conf.body);
		}
		if (conf.subject != null) {
			mailer.setSubject(conf.subject);
		}
		if (conf.to != null && conf.to.size() > 0) {
			// Only the receiver name is used; its type is not read.
			for (MailConfig.Receiver receiver : conf.to) {
				mailer.addToUser(receiver.name);
			}
		}
		if (conf.cc != null && conf.cc.size() > 0) {
			for (MailConfig.Receiver receiver : conf.cc) {
				mailer.addCcUser(receiver.name);
			}
		}
		if (conf.bcc != null && conf.bcc.size() > 0) {
			for (MailConfig.Receiver receiver : conf.bcc) {
				mailer.addBccUser(receiver.name);
			}
		}
		return mailer;
	}

	private static XMLStreamReader createXmlReader(XMLInputFactory inputFactory, StringReader reader)
			throws JAXBException {
		try {
			return inputFactory.createXMLStreamReader(reader);
		} catch (XMLStreamException e) {
			// Wrapped so that buildFromPage declares only JAXBException for parsing failures.
			throw new JAXBException(e);
		}
	}

	public void send() throws MatrixException {
		IconMail mail = new IconMail();
		mail.create(context);
		mail.setToList(toList);
		mail.setCcList(ccList);
		mail.setBccList(bccList);
		mail.setMessage(body);
		mail.send(context, subject);
	}

	private static String replaceMacros(Map<String, String> replacements, String pageContent) {
		if ((pageContent != null) && (replacements != null)) {
			for (String key : replacements.keySet()) {
				// Each key is searched as the literal text "${key}", and every occurrence is
				// replaced.
				pageContent = pageContent.replace(String.format("${%s}", key), escapeXml(replacements.get(key)));
			}
		}
		return pageContent;
	}

	// Object values are inserted into XML, so markup characters must be escaped
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// & is replaced first; doing it later would turn the "&lt;" just produced into "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * With JAXB defaults the root element is mailConfig, and each public field maps to a child
	 * element of the same name; a list field takes repeated elements.
	 */
	@XmlRootElement
	public static class MailConfig {
		public String subject;
		public String body;
		public List<Receiver> to;
		public List<Receiver> cc;
		public List<Receiver> bcc;
		public List<Macro> macros;

		public static class Receiver {
			public String name;
			public String type;
		}

		public static class Macro {
			public String key;
			public String value;
		}
	}
}
