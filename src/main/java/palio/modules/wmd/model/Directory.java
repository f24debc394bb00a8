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
import javax.persistence.Transient;

/**
 * Klasa Directory jest Hibernate-owym modelem danych;
 * Bezpośrednio opisuje tablicę katalogów w base;
 */
@Entity
@Table( name = "hib_wmd_dir" )
@NamedQueries ( {
	// Status literals are RecordStatus ordinals: 0 NORMAL, 1 HIDDEN, 3 DELETED. System directories
	// (ROOT, RESOURCES, PUBLIC) have owner 0 and status HIDDEN. Reordering the enum silently
	// changes what every query here matches. The "bulk" update and delete queries write straight
	// to the table, so File objects already loaded are not refreshed. The removeAllFiles query is
	// a soft delete that restoreAllFiles undoes. The removeAllFilesPermanently query drops the
	// rows. The listUserDeleted query only returns a deleted directory whose parent is not
	// deleted, which is the top of each deleted subtree. The *NoContent and listDeletedFiles
	// queries return Object[] rows in the listed column order and skip the content bytes. The
	// filesSize query gives null, not 0, when no file matches.
	@NamedQuery( name = "Directory.getHomeForOwner", query = "from Directory d where d.owner = :ownerId " +
			"and d.name = 'HOME' and d.parent.name = 'ROOT' and d.parent.status = 1" ),
	@NamedQuery( name = "Directory.getRootDirectory", query = "from Directory d where d.name = 'ROOT' and d.status = 1 and d.owner = 0" ),
	@NamedQuery( name = "Directory.getResourcesDirectory", query = "from Directory d where d.name = 'RESOURCES' and d.status = 1 and d.owner = 0" ),
	@NamedQuery( name = "Directory.getPublicId", query = "select id from Directory d where d.name = 'PUBLIC' and d.status = 1 and d.owner = 0" ),
	@NamedQuery( name = "Directory.listAllDirectories", query = "from Directory d where d.parent.id = :parentDirId" ),
	@NamedQuery( name = "Directory.listDirectories", query = "from Directory d where d.parent.id = :parentDirId and d.status <> 3" ),
	@NamedQuery( name = "Directory.listDeletedDirectories", query = "from Directory d where d.parent.id = :parentDirId and d.status = 3" ),
	@NamedQuery( name = "Directory.listDeletedFiles", query = "select f.id, f.name, f.owner, f.createDate, f.deleteDate, f.updateDate," +
			" f.size, f.status, f.mimeType, f.directory.id from File f where f.status = 3 and f.directory.id = :dirId" ),
	@NamedQuery( name = "Directory.listFiles", query = "from File f where f.directory.id = :dirId and f.status <> 3" ),
	@NamedQuery( name = "Directory.listFilesNoContent", query = "select f.id, f.name, f.owner, f.createDate, f.deleteDate, f.updateDate," +
			" f.size, f.status, f.mimeType, f.directory.id from File f where f.directory.id = :dirId and f.status <> 3" ),
	@NamedQuery( name = "Directory.removeAllFiles", query = "update File f set f.status = 3, f.deleteDate = :deleteDate where f.directory.id = :dirId" ),
	@NamedQuery( name = "Directory.removeAllFilesPermanently", query = "delete File where directory.id = :dirId" ),
	@NamedQuery( name = "Directory.filesSize", query = "select sum(f.size) from File f where f.directory.id = :dirId and f.status <> 3" ),
	@NamedQuery( name = "Directory.listUserDeleted", query = "from Directory d where d.status = 3 and d.owner = :ownerId and d.parent.status <> 3" ),
	@NamedQuery( name = "Directory.restoreAllFiles", query = "update File f set f.status = 0, f.deleteDate = null where f.directory.id = :dirId" )
} )
public class Directory {
	
	/** Nazwa służąca do rozróżnienia katalogu domowego od innych katalogów */
	@Transient
	public static final String HOME_NAME = "HOME";
	
	/** Nazwa służąca do rozróżnienia katalogu głównego od innych katalogów */
	@Transient
	public static final String ROOT_NAME = "ROOT";
	
	/** Nazwa służąca do rozróżnienia katalogi przechowującego ikony reprezentujące pliki */
	@Transient
	public static final String RESOURCES_NAME = "RESOURCES";
	
	/** Nazwa do rozróżnienia katalogu publicznego */
	@Transient
	public static final String PUBLIC_NAME = "PUBLIC";
	
	/** Identyfikator katalogu */
	@Id
	@SequenceGenerator ( sequenceName = "hib_wmd_dir_s", name = "hib_wmd_dir", allocationSize = 1, initialValue = 1 )
	@GeneratedValue ( strategy = GenerationType.SEQUENCE , generator = "hib_wmd_dir" )
	private Long id;
	
	/** Katalog nadrzędny względem edytowanego katalogu */ 
	@JoinColumn ( name = "parent"  )
	@ManyToOne ( targetEntity = Directory.class, cascade = {CascadeType.PERSIST} )
	private Directory parent;
	/** Nazwa katalogu */
	@Column ( name = "name", length = 250  )
	private String name;
	/** Identyfikator użytkownika - właściciela katalogu */
	@Column ( name = "owner" )
	private Long owner;
	/** Status rekordu - określa czy rekord jest używany / ukryty / niekompletny / skasowany */
	@Column( name = "status" )
	@Enumerated( EnumType.ORDINAL )
	private RecordStatus status = RecordStatus.NORMAL;
	/** Data utworzenia katalogu */
	@Column( name = "create_date" )
	private Date createDate = new Date();
	/** Data usunięcia katalogu */
	@Column ( name = "delete_date" )
	private Date deleteDate;
	
	/**
	 * Getter zwraca identyfikator katalogru
	 * @return identyfikator katalogu
	 */
	public Long getId()
	{
		return this.id;
	}
	
	/**
	 * Setter ustawia identyfikator katalogu
	 * @param id identyfikator katalogu
	 */
	public void setId( Long id )
	{
		this.id = id;
	}
	
	/**
	 * Getter zwraca katalog nadrzędny
	 * @return katalog nadrzędny
	 */
	public Directory getParent()
	{
		return this.parent;
	}
	
	/**
	 * Setter ustawia katalog nadrzędney
	 * @param parent katalog nadrzędny
	 */
	public void setParent( Directory parent )
	{
		this.parent = parent;
	}
	
	/**
	 * Getter zwraca nazwę katalogu
	 * @return nazwa katalogu
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Setter ustawia nazwę katalogu
	 * @param name nazwa katalogu
	 */
	public void setName( String name )
	{
		this.name = name;
	}
	
	/**
	 * Getter zwraca identyfikator użytkownika - właściciela katalogu 
	 * @return identyfikator użytkownika - właściciela katalogu
	 */
	public Long getOwner()
	{
		return this.owner;
	}
	
	/**
	 * Setter ustawia identyfikator użytkownika - właściciela katalogu
	 * @param owner identyfikator użytkownika - właściciela katalogu 
	 */
	public void setOwner( Long owner )
	{
		this.owner = owner;
	}
	
	/**
	 * Getter zwraca status katalogu
	 * @return status katalogu
	 */
	public RecordStatus getStatus()
	{
		return this.status;
	}
	
	/**
	 * Setter ustawia status katalogu
	 * @param status status katalogu
	 */
	public void setStatus( RecordStatus status )
	{
		this.status = status;
	}
	
	/**
	 * Getter zwraca datę utworzenia katalogu 
	 * @return data utworzenia katalogu
	 */
	public Date getCreateDate()
	{
		return this.createDate;
	}
	
	/**
	 * Setter ustawia datę utworzenia katalogu 
	 * @param createDate data utworzenia katalogu
	 */
	public void setCreateDate( Date createDate )
	{
		this.createDate = createDate;
	}
	
	/**
	 * Getter zwraca datę usunięcia katalogu
	 * @return data usunięcia katalogu
	 */
	public Date getDeleteDate()
	{
		return this.deleteDate;
	}
	
	/**
	 * Setter ustawia datę usunięcia katalogu
	 * @param deleteDate data usunięcia katalogu 
	 */
	public void setDeleteDate( Date deleteDate )
	{
		this.deleteDate = deleteDate;
	}
	
	/**
	 * Funkcja tworzy nową instancję Directory podobną do istniejącego
	 * @return instancja Directory podobna do istniejącego obiektu directory
	 */
	public Directory newInstance()
	{
		// The id and parent are not copied. The copy is saved as a new row and needs a parent set
		// first. The status and deleteDate are copied, so copying a deleted directory gives a
		// deleted copy.
		Directory dir = new Directory();
		dir.createDate = new Date();
		dir.deleteDate = this.deleteDate;
		dir.name = this.name;
		dir.owner = this.owner;
		dir.status = this.status;
		return dir;
	}
	
	/**
	 * Funkcja sprawdza czy katalog jest katalogiem domowym użytkownika
	 * @return <b>true</b> jeśli katalog jest katalogiem domowym 
	 */
	public boolean isHomeDirectory()
	{
		// This matches the getHomeForOwner query only while HIDDEN keeps ordinal 1. It throws
		// NullPointerException if name, parent, parent name or parent status is null.
		return this.name.equals( HOME_NAME ) &&
			this.parent.name.equals( ROOT_NAME ) &&
			this.parent.status.equals( RecordStatus.HIDDEN );
	}
	
	/**
	 * Funkcja sprawdza czy katalog jest głównym katalogiem wirtualnego
	 * systemu plików
	 * @return <b>true</b> jeeli katalog jest katalogiem głównym wirtualnego systemu plików
	 */
	public boolean isRootDirectory()
	{
		// The root is the only directory named ROOT with no parent and HIDDEN status. A null name
		// throws NullPointerException.
		return this.name.equals( ROOT_NAME ) &&
			this.parent == null &&
			this.status.equals( RecordStatus.HIDDEN );
	}
	
	/**
	 * Przeciążenie metody equals z klasy Object
	 * @return <i>true</i> jeśli obiekty są równe
	 */
	@Override
	public boolean equals( Object obj ) {
		// Every field counts, including id and createDate. Two unsaved directories with null ids
		// are equal when the other fields match.
		if( obj instanceof Directory )
		{
			Directory dir = (Directory)obj;
			boolean id = ( dir.id != null ) ? dir.id.equals( this.id ) : this.id == null;
			boolean name = ( dir.name != null ) ? dir.name.equals( this.name ) : this.name == null;
			boolean owner = ( dir.owner != null ) ? dir.owner.equals( this.owner ) : this.owner == null;
			boolean status = ( dir.status != null ) ? dir.status.equals( this.status ) : this.status == null;
			// Parents are compared recursively, so each comparison walks both chains up to the
			// root.
			boolean parent = ( dir.parent != null ) ? dir.parent.equals( this.parent ) : this.parent == null;
			boolean createDate = ( dir.createDate != null ) ? dir.createDate.equals( this.createDate ) : this.createDate == null;
			boolean deleteDate = ( dir.deleteDate != null ) ? dir.deleteDate.equals( this.deleteDate ) : this.deleteDate == null;
			return id && name && owner && status && parent && createDate && deleteDate;
		}
		// Any object that is not a Directory, including null, gives false here.
		return super.equals( obj );
	}

	/**
	 * Zgodny z equals: równe katalogi mają ten sam id
	 */
	@Override
	public int hashCode() {
		return ( this.id != null ) ? this.id.hashCode() : 0;
	}
	
}
