package palio.modules.wmd.model;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Maps a stored file with its bytes. The directory must be non-null (optional = false). The
 * update_date column is not nullable, yet the field starts null.
 */
@Entity
@Table( name = "hib_wmd_file" )
@NamedQueries ( {
	// Status literals are RecordStatus ordinals, with 3 as DELETED. The rename and updateContent
	// queries skip deleted files. The delete query sets status 3 but leaves deleteDate unset. The
	// updateStatus query stores current_date(), which is a date without time. The filesSize query
	// sums all of a user's files, deleted ones too, while filesSizeInDirectory excludes them. The
	// *NoContent and listUserDeleted queries return Object[] rows in the listed column order,
	// ending with the directory id, without loading content. The icon queries look only in the
	// RESOURCES directory with owner 0 and status HIDDEN.
	@NamedQuery( name = "File.getFile", query = "from File f where f.name = :fileName and f.directory.id = :directoryId and f.status <> 3" ),
	@NamedQuery( name = "File.getFileNoContent", query = "select f.id, f.name, f.owner, f.createDate, f.deleteDate, f.updateDate, f.size, f.status, f.mimeType, f.directory.id from File f where f.id = :fileId" ),
	@NamedQuery( name = "File.rename", query = "update File f set f.name = :fileName, f.updateDate = :updateDate where f.id = :fileId and f.status <> 3" ),
	@NamedQuery( name = "File.updateContent", query = "update File f set f.content = :fileContent, f.updateDate = :updateDate where f.id = :fileId and f.status <> 3" ),
	@NamedQuery( name = "File.delete", query = "update File f set f.status = 3 where f.id = :fileId" ),
	@NamedQuery( name = "File.updateStatus", query = "update File f set f.status = :status, f.updateDate = current_date() where f.id = :fileId" ),
	@NamedQuery( name = "File.deletePermanently", query = "delete File where id = :fileId" ),
	@NamedQuery( name = "File.filesSize", query = "select sum(f.size) from File f where f.owner = :userId" ),
	@NamedQuery( name = "File.filesSizeInDirectory", query = "select sum(f.size) from File f where f.directory.id = :dirId and f.status <> 3" ),
	@NamedQuery( name = "File.findNoContent", query = "select f.id, f.name, f.owner, f.createDate, f.deleteDate, f.updateDate, f.size, f.status, f.mimeType, f.directory.id from File f where f.status != 3 and f.name = :name and f.owner = :ownerId and f.mimeType = :mimeType and f.size = :size" ),
	@NamedQuery( name = "File.listUserDeleted", query = "select f.id, f.name, f.owner, f.createDate, f.deleteDate, f.updateDate, f.size, f.status, f.mimeType, f.directory.id from File f where f.status = 3 and f.owner = :ownerId  and f.directory.status <> 3" ),
	@NamedQuery( name = "File.getExtensionIconId", query = "select f.id from File f where f.directory.name = 'RESOURCES' and f.directory.status = 1 and f.directory.owner = 0 and f.name = :iconName " ),
	@NamedQuery( name = "File.directoryIconId", query = "select f.id from File f where f.directory.name = 'RESOURCES' and f.directory.status = 1 and f.directory.owner = 0 and f.name = 'DIRECTORY_ICON.gif'" ),
	@NamedQuery( name = "File.noExtensionIconId", query = "select f.id from File f where f.directory.name = 'RESOURCES' and f.directory.status = 1 and f.directory.owner = 0 and f.name = 'NO_EXTENSION_ICON.gif'" ),
	@NamedQuery( name = "File.unknownExtensionIconId", query = "select f.id from File f where f.directory.name = 'RESOURCES' and f.directory.status = 1 and f.directory.owner = 0 and f.name = 'UNKNOWN_EXTENSION_ICON.gif'" )
} )
public class File {
	
	/**
	 * Identyfikator rekordu
	 */
	@Id
	@SequenceGenerator ( sequenceName = "hib_wmd_file_s", name = "hib_wmd_file", allocationSize = 1, initialValue = 1 )
	@GeneratedValue ( strategy = GenerationType.SEQUENCE , generator = "hib_wmd_file" )
	private Long id;
	
	/**
	 * Katalog, w którym zapisany jest plik
	 */
	@JoinColumn ( name = "directory", nullable = false )
	@ManyToOne ( targetEntity = Directory.class, cascade = {CascadeType.PERSIST}, optional = false )
	private Directory directory; 
	
	/**
	 * Nazwa pliku
	 */
	@Column ( name = "name", length = 250  )
	private String name;
	
	/**
	 * Identyfikator wlasciciela pliku
	 */
	@Column ( name = "owner" )
	private Long owner;
	
	/**
	 * Status pliku
	 * <ul>
	 * <li>0 – normal</li>
	 * <li>1 – hidden</li>
	 * <li>2 – incomplete</li>
	 * <li>3 – deleted</li>
	 * </ul>
	 */
	@Column( name = "status" )
	@Enumerated( EnumType.ORDINAL )
	private RecordStatus status = RecordStatus.NORMAL;
	
	/**
	 * Typ MIME pliku
	 */
	@Column ( name = "mime_type", length = 250 )
	private String mimeType;
	
	/**
	 * Data dodania pliku
	 */
	@Column ( name = "create_date", nullable = false )
	private Date createDate = new Date();
	
	/**
	 * Data ostatniej aktualizacji pliku
	 */
	@Column ( name = "update_date", nullable = false )
	private Date updateDate;
	
	/**
	 * Data usunięcia pliku
	 */
	@Column ( name = "delete_date"  )
	private Date deleteDate;
	
	/**
	 * Rozmiar pliku w bajtach
	 */
	@Column ( name = "fsize" )
	private Long size;
	
	/**
	 * Zawartość pliku
	 */
	@Column ( name = "content" )
	private byte[] content; 

	/**
	 * Getter zwraca identyfikator pliku
	 * @return identyfikator pliku
	 */
	public Long getId()
	{
		return this.id;
	}
	
	/**
	 * Setter ustawia identyfikator pliku
	 * @param id identyfikator pliku
	 */
	public void setId( Long id )
	{
		this.id = id;
	}
	
	/**
	 * Getter zwraca katalog, w którym zapisany jest plik
	 * @return katalog, w którym zapisany jest plik
	 */
	public Directory getDirectory()
	{
		return this.directory;
	}
	
	/**
	 * Setter ustawia katalog, w którym zapisany jest plik
	 * @param directory katalog, w którym zapisany jest plik
	 */
	public void setDirectory( Directory directory )
	{
		this.directory = directory;
	}
	
	/**
	 * Getter zwraca nazwę pliku
	 * @return nazwa pliku
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Setter ustawia nazwę pliku
	 * @param name nazwa pliku
	 */
	public void setName( String name ) 
	{
		this.name = name;
	}
	
	/**
	 * Getter zwraca identyfikator właściciela pliku
	 * @return identyfikator właściciela pliku
	 */
	public Long getOwner()
	{
		return this.owner;
	}
	
	/**
	 * Setter ustawia identyfikator właściciela pliku
	 * @param owner identyfikator właściciela pliku
	 */
	public void setOwner( Long owner )
	{
		this.owner = owner;
	}
	
	/**
	 * Getter zwraca status pliku
	 * @return status pliku
	 */
	public RecordStatus getStatus()
	{
		return this.status;
	}
	
	/**
	 * Setter ustawia status pliku
	 * @param state status pliku
	 */
	public void setStatus( RecordStatus state )
	{
		this.status = state;
	}
	
	/**
	 * Getter zwraca typ MIME pliku
	 * @return typ MIME pliku
	 */
	public String getMimeType()
	{
		return this.mimeType;
	}
	
	/**
	 * Setter ustawia typ MIME pliku
	 * @param mimeType typ MIME pliku 
	 */
	public void setMimeType( String mimeType )
	{
		this.mimeType = mimeType;
	}
	
	/**
	 * Getter zwraca datę dodania pliku
	 * @return data dodania pliku
	 */
	public Date getCreateDate()
	{
		return this.createDate;
	}
	
	/**
	 * Setter ustawia datę dodania pliku
	 * @param date data dodania pliku
	 */
	public void setCreateDate( Date date )
	{
		this.createDate = date;
	}
	
	/**
	 * Getter zwraca datę ostatniej modyfikacji pliku
	 * @return data ostatniej modyfikacji pliku
	 */
	public Date getUpdateDate()
	{
		return this.updateDate;
	}
	
	/**
	 * Setter ustawia datę ostatniej modyfikacji pliku
	 * @param date nowa data ostatniej modyfikacji pliku
	 */
	public void setUpdateDate( Date date )
	{
		// The column behind updateDate rejects null, so this must be set before a new File is
		// saved unless newInstance made it.
		this.updateDate = date;
	}
	
	/**
	 * Getter zwraca datę usunięcia pliku - jeśli plik nie został usunięty zwraca <i>null</i>
	 * @return data usunięcia pliku
	 */
	public Date getDeleteDate() {
		return deleteDate;
	}

	/**
	 * Setter ustawia datę usunięcia pliku
	 * @param deleteDate data usunięcia pliku
	 */
	public void setDeleteDate( Date deleteDate ) {
		this.deleteDate = deleteDate;
	}

	/**
	 * Getter zwraca rozmiar pliku w bajtach
	 * @return rozmiar pliku w bajtach 
	 */
	public Long getSize()
	{
		return this.size;
	}
	
	/**
	 * Setter ustawia rozmiar pliku w bajtach
	 * @param size rozmiar pliku w bajtach
	 */
	public void setSize( Long size )
	{
		this.size = size;
	}
	
	/**
	 * Getter zwraca zawartość pliku
	 * @return zawartość pliku
	 */
	public byte[] getContent()
	{
		// This returns the stored array itself, so changing the result changes this entity's
		// content.
		return this.content;
	}
	
	/**
	 * Setter ustawia zawartość pliku 
	 * @param content zawartość pliku
	 */
	public void setContent( byte[] content )
	{
		// This keeps the caller's array; size is not derived from it and must be set on its own.
		this.content = content;
	}
	
	/**
	 * Tworzy nową instancję File przypisuje do niej wartości pól z istniejącego obiektu
	 * @return instancja nowego obiektu File
	 */
	public File newInstance()
	{
		// The id is not copied, so saving creates a new row. The copy shares the same content
		// array and Directory object. Status and deleteDate are copied, so a deleted file yields a
		// deleted copy. Both dates are reset to now.
		File newFile = new File();
		newFile.content = this.content;
		newFile.createDate = new Date();
		newFile.deleteDate = this.deleteDate;
		newFile.directory = this.directory;
		newFile.mimeType = this.mimeType;
		newFile.name = this.name;
		newFile.owner = this.owner;
		newFile.size = this.size;
		newFile.status = this.status;
		newFile.updateDate = new Date();
		return newFile;
	}
}
