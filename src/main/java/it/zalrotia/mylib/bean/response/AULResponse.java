/*
 * Parses an XML login reply from a stream into a set of user fields, using a SAX handler that
 * writes each recognized element's text through the matching setter. The constructor does all the
 * work: it builds a namespace-aware parser, asks it to skip external entities, and runs the inner
 * handler over the stream. Any parse failure, including the handler's own error signal, is logged
 * and swallowed, so the object is still built with whatever fields were set before the failure and
 * null for the rest.
 */
package it.zalrotia.mylib.bean.response;

import it.zalrotia.andlib.SLog;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AULResponse
{
	public static final int CORRECT = 0;
	public static final int IDENTIFICATION_ERROR = 7;
	public static final int NO_LOGIN = 14;

	private String cUser;
	private String kDocente;
	private String idStudente;
	private String matricola;
	private String cUserPPT;
	private String cognome;
	private String nome;
	private String statoPassword;
	/**
	 * Boxed so it stays null when the reply has no CODICE element or parsing stops before reaching
	 * it.
	 */
	private Integer codice;
	private String messaggio;
	private String ticket;

	private String account;
	private String idPersona;
	private String profiles;
	
	public AULResponse(InputStream response) throws Exception
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler matches localName, which only a namespace-aware parser fills.
			factory.setNamespaceAware(true);
			disableExternalEntities(factory);

			AULHandler handler = new AULHandler();

			SAXParser parser = factory.newSAXParser();
			// Blocks until the whole stream is read or the handler throws; the handler's setters
			// fill this object's fields as elements close.
			parser.parse(response, handler);
		}
		catch (Exception e)
		{
			// Errors are not rethrown, so callers must check the fields, for example getCodice()
			// for null, to tell a failed parse from a good one.
			SLog.d("Error parsing XML", e);
		}
	}

	// le entità esterne non vengono risolte; se il parser non lo supporta si procede comunque
	private static void disableExternalEntities(SAXParserFactory factory)
	{
		try
		{
			// Both features share one try, so if the first is rejected the second is not
			// attempted.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			SLog.d("External entities not configurable", e);
		}
	}

	public String getcUser()
	{
		return cUser;
	}

	public void setcUser(String cUser)
	{
		this.cUser = cUser;
	}

	public String getkDocente()
	{
		return kDocente;
	}

	public void setkDocente(String kDocente)
	{
		this.kDocente = kDocente;
	}

	public String getIdStudente()
	{
		return idStudente;
	}

	public void setIdStudente(String idStudente)
	{
		this.idStudente = idStudente;
	}

	public String getMatricola()
	{
		return matricola;
	}

	public void setMatricola(String matricola)
	{
		this.matricola = matricola;
	}

	public String getcUserPPT()
	{
		return cUserPPT;
	}

	public void setcUserPPT(String cUserPPT)
	{
		this.cUserPPT = cUserPPT;
	}

	public String getCognome()
	{
		return cognome;
	}

	public void setCognome(String cognome)
	{
		this.cognome = cognome;
	}

	public String getNome()
	{
		return nome;
	}

	public void setNome(String nome)
	{
		this.nome = nome;
	}

	public String getStatoPassword()
	{
		return statoPassword;
	}

	public void setStatoPassword(String statoPassword)
	{
		this.statoPassword = statoPassword;
	}

	public Integer getCodice()
	{
		return codice;
	}

	public void setCodice(String codice)
	{
		// Integer.valueOf throws NumberFormatException on text such as "" or "abc", which escapes
		// the handler and ends parsing through the constructor's catch.
		this.codice = Integer.valueOf(codice);
	}

	public String getMessaggio()
	{
		return messaggio;
	}

	public void setMessaggio(String messaggio)
	{
		this.messaggio = messaggio;
	}

	public String getTicket()
	{
		return ticket;
	}

	public void setTicket(String ticket)
	{
		this.ticket = ticket;
	}

	public String getAccount()
	{
		return account;
	}

	public void setAccount(String account)
	{
		this.account = account;
	}

	public String getIdPersona()
	{
		return idPersona;
	}
	
	public void setIdPersona(String idPersona)
	{
		this.idPersona = idPersona;
	}
	
	public String getProfiles()
	{
		return profiles;
	}
	
	public void setProfiles(String profiles)
	{
		this.profiles = profiles;
	}
	
	private class AULHandler extends DefaultHandler
	{

		/**
		 * Replaced at every start tag, so the value used at an end tag is the text gathered since
		 * the most recent start tag.
		 */
		private StringBuilder builder;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			
			this.builder = new StringBuilder();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// SAX may split one text node over several characters calls, so chunks are appended
			// rather than assigned.
			this.builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);

			// A status element whose text is exactly ERROR aborts the parse; fields closed before
			// it keep their values.
			if (localName.equals("status") && this.builder.toString().equals("ERROR"))
			{
				throw new SAXException("Request contains an error code");
			}
			else if (localName.equals("C_USER"))
			{
				setcUser(this.builder.toString());
			}
			else if (localName.equals("K_DOCENTE"))
			{
				setkDocente(this.builder.toString());
			}
			else if (localName.equals("ID_STUDENTE"))
			{
				setIdStudente(this.builder.toString());
			}
			else if (localName.equals("MATRICOLA"))
			{
				setMatricola(this.builder.toString());
			}
			else if (localName.equals("C_USER_PPT"))
			{
				setcUserPPT(this.builder.toString());
			}
			else if (localName.equals("COGNOME"))
			{
				setCognome(this.builder.toString());
			}
			else if (localName.equals("NOME"))
			{
				setNome(this.builder.toString());
			}
			else if (localName.equals("STATOPWD"))
			{
				setStatoPassword(this.builder.toString());
			}
			else if (localName.equals("CODICE"))
			{
				setCodice(this.builder.toString());
			}
			else if (localName.equals("MESSAGGIO"))
			{
				setMessaggio(this.builder.toString());
			}
			else if (localName.equals("TICKET"))
			{
				setTicket(this.builder.toString());
			}
			else if (localName.equals("ACCOUNT"))
			{
				setAccount(this.builder.toString());
			}
			else if (localName.equals("ID_PERSONA"))
			{
				setIdPersona(this.builder.toString());
			}
			else if (localName.equals("PROFILES"))
			{
				setProfiles(this.builder.toString());
			}
		}
	}
}
