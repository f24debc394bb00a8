package palio.modules;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.connectors.Connector;
import palio.connectors.SQLPalioConnector;
import palio.connectors.hibernate.HibernateConnector;
import palio.connectors.schema.factories.WMDScriptFactory;
import palio.modules.core.Module;
import palio.modules.wmd.ResourcesIcons;
import palio.modules.wmd.WMDConfigurator;
import palio.modules.wmd.dao.DirectoryDAO;
import palio.modules.wmd.dao.FileDAO;
import palio.modules.wmd.exception.DirectoryAlreadyExistException;
import palio.modules.wmd.exception.DirectoryDoesNotExistException;
import palio.modules.wmd.exception.FileAlreadyExistException;
import palio.modules.wmd.exception.InvalidDestinationException;
import palio.modules.wmd.exception.ModuleQueryException;
import palio.modules.wmd.model.Directory;
import palio.modules.wmd.model.File;
import palio.modules.wmd.model.RecordStatus;
import palio.pelements.PSession;

/**
 * Moduł obsługujący wirtualny dysk
 */
public class WMD extends Module
{
  /**
   * Passed as the module version to createOrUpdateDatabaseForModule, so this value takes part in
   * schema creation and update, not only in reporting.
   */
  private static final transient String VERSION = "0.9.15";

  static
    {
      ModuleManager.registerModule("wmd", WMD.class, 3);
    }

  private final String connectorName = "palio";

  private WMDConfigurator config;

  private HibernateConnector connector;

  private Long directoryIconResourceId;
  private Long noExtensionIconResourceId;
  private Long unknownExtensionIconResourceId;


  /**
   * Konstruktor. Juz w trakcie tworzenia sprawdza czy potrzebne tabele sa utworzone
   * ich lista jest w obiekcie
   * {@link WMDScriptFactory}.
   */
  public WMD(Instance instance, Properties properties)
    {
      super(instance, properties);
      // Runs before the configurator is built, so the tables exist before WMDConfigurator obtains
      // the Hibernate connector.
      createOrUpdateDatabase(instance, properties);

      config = new WMDConfigurator(instance, properties);
      connector = config.getConnector();
    }


  /** {@inheritDoc} */
  public String getVersion()
    {
      return VERSION;
    }


  /**
   * Metoda tworzy katalog "/"
   * @return true - udalo sie utworzyc katalog
   */
  public Boolean createRootDirectory() throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
      	  Boolean result = dirDao.createRootDirectory();
      	  commitTransaction();
      	  return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }

    }

  /**
   * Metoda tworzy katalog "/_RESOURCES". Pliki w nim zawarte wykorzystywane sa np. przez
   * {@link WMDU}, aby utworzyc domyslna ikone dla nieznanych rozszerzen, brak ikony dla
   * pliku bez rozszerzenia, domyslna ikona dla katalogu itp.
   * @return true - udalo sie utworzyc katalog
   */
  public Boolean createResourcesDirectory() throws PalioException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Boolean done = dirDao.createResourcesDirectory();
          // Icons are added only when the resources directory was newly created, and in the same
          // transaction, so a failure rolls back the directory as well. IOException is wrapped so
          // that the catch below handles the rollback.
          if (done)
            {
              try
                {
                  addDefaultIcons();
                }
              catch (IOException e)
                {
                  throw new PalioException(e);
                }
            }
          commitTransaction();
          return done;
        }
      catch (PalioException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda tworzy katalog home w katalogu głównym. Nazwa folderu domowego to HOME. Jeśli nie ma jeszcze katalogu
   * głównego WMD, to jest też utworzony.
   * @param userId numer użytkownika
   */
  public Long createHomeDirectory(Long userId) throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Long result = null;
          // A home directory is created only when none exists. If one already exists, null is
          // returned even though nothing failed.
          Directory home = dirDao.getHomeDirectory(userId);
          if (home == null)
            {
              Directory rootDir = dirDao.getRootDirectory();
              if (rootDir == null)
                {
                  // The root is created inside the same transaction and read back to get the
                  // persisted entity.
                  dirDao.createRootDirectory();
                  rootDir = dirDao.getRootDirectory();
                }
              home = new Directory();
              home.setParent(rootDir);
              home.setName("HOME");
              home.setOwner(userId);
              home.setCreateDate(new Date());
              home.setStatus(RecordStatus.NORMAL);
              Directory newHome = dirDao.persist(home);
              // The id is returned only when persist hands back an object equal to the one passed
              // in.
              if (home.equals(newHome))
                result = newHome.getId();
            }
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda dodaje nowy plik do wybranego katalogu: <br>
   * 1. jesli juz istnieje plik o podanej nazwie w danym katalogu wyrzucany jest wyjatek {@link palio.modules.wmd.exception.FileAlreadyExistException}
   * @param name - nazwa pliku
   * @param dirId - numer katalogu docelowego
   * @param mimeType - mime type pliku
   * @param size - wielkosc pliku ?? (Mozna to wyliczyc z content)
   * @param content - zawartosc pliku
   * @return numer nowego pliku lub null jesli nie udalo sie utworzyc obiektu.
   */
  public Long addFile(String name, Long dirId, String mimeType, Long size, byte[] content)
    throws FileAlreadyExistException, ModuleQueryException
    {
      Current current = Instance.getCurrent();
      PSession palioSession = current.getSession();
      // The owner is the user of the current session.
      Long userId = palioSession.getUserID();
      return addFile(name, dirId, mimeType, size, content, userId);
    }

  /**
   * Metoda dodaje nowy plik do wybranego katalogu: <br>
   * 1. jesli juz istnieje plik o podanej nazwie w danym katalogu wyrzucany jest wyjatek {@link palio.modules.wmd.exception.FileAlreadyExistException}
   * @param name - nazwa pliku
   * @param dirId - numer katalogu docelowego
   * @param mimeType - mime type pliku
   * @param size - wielkosc pliku ?? (Mozna to wyliczyc z content)
   * @param content - zawartosc pliku
   * @param ownerId identyfikator użytkownika będącego właścicielem pliku
   * @return numer nowego pliku lub null jesli nie udalo sie utworzyc obiektu.
   */
  public Long addFile(String name, Long dirId, String mimeType, Long size, byte[] content, Long ownerId)
    throws FileAlreadyExistException, ModuleQueryException
    {
      return addFile(name, dirId, mimeType, size, content, ownerId, null);
    }

  /**
   * Metoda dodaje nowy plik do wybranego katalogu: <br>
   * 1. jesli juz istnieje plik o podanej nazwie w danym katalogu wyrzucany jest wyjatek {@link palio.modules.wmd.exception.FileAlreadyExistException}
   * @param name - nazwa pliku
   * @param dirId - numer katalogu docelowego
   * @param mimeType - mime type pliku
   * @param size - wielkosc pliku ?? (Mozna to wyliczyc z content)
   * @param content - zawartosc pliku
   * @param ownerId identyfikator użytkownika będącego właścicielem pliku
   * @param status status tworzonego pliku (NORMAL, HIDDEN, DELETED)
   * @return numer nowego pliku lub null jesli nie udalo sie utworzyc obiektu.
   */
  public Long addFile(String name, Long dirId, String mimeType, Long size, byte[] content, Long ownerId, String status)
    throws FileAlreadyExistException, ModuleQueryException
    {
      FileDAO fileDAO = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          Long result = null;
          // Any file with the same name in the target directory blocks the add.
          Collection<File> files = fileDAO.getFile(name, dirId);
          if (files != null && files.size() > 0)
            throw new FileAlreadyExistException(name, dirId);

          // getDir returns null for a directory marked DELETED. In that case no file is created,
          // the transaction is still committed and the method returns null.
          Directory directory = getDir(dirId);
          if (directory != null)
            {
              File file = new File();
              file.setContent(content);
              file.setDirectory(directory);
              file.setOwner(ownerId);
              file.setMimeType(mimeType);
              file.setName(name);
              file.setSize(size);
              file.setCreateDate(new Date());
              file.setUpdateDate(new Date());
              // RecordStatus.valueOf is case-sensitive and throws IllegalArgumentException for an
              // unknown name. Neither catch block handles that exception, but the finally block
              // still stops the transaction. A null status means NORMAL.
              RecordStatus recordStatus = status != null ? RecordStatus.valueOf(status) : RecordStatus.NORMAL;
              file.setStatus(recordStatus);
              if (saveFile(file))
                result = file.getId();
            }
          commitTransaction();
          // Oracle: after persist the content is reset to an empty BLOB
          String url = "";
          try {
              // The database type is detected by a substring of the "palio" connector URL. The
              // BLOB update below runs in a second transaction, opened only after the first
              // commit. If the URL lookup fails, the error is logged and the id already saved is
              // still returned.
              url = getSqlModule().getUrl("palio");
              if (url.contains("oracle"))
              {
                  stopTransaction();
                  startTransaction();
                  try {
                      String updateQuery = "update hib_wmd_file set content=empty_blob() where id=?";
                      getSqlModule().write("palio", updateQuery, new Object[]{result});
                  } catch (PalioException e) {
                      Logger.error(this.instance, "WMD@addFile", e);
                  }
                  commitTransaction();
              }
          } catch (PalioException e1) {
              Logger.error(this.instance, "WMD@addFile", e1);
              rollbackTransaction();
          }
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      catch (FileAlreadyExistException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Dodaje nowy katalog do wybranego katalogu.
   * 1. jesli juz istnieje katalog o podanej nazwie w danym katalogu docelowym wyrzucany jest wyjatek {@link palio.modules.wmd.exception.DirectoryAlreadyExistException}
   * 2. jesli nie ma katalogu docelowego - wyjątek {@link palio.modules.wmd.exception.DirectoryDoesNotExistException}
   * 3. jesli zachodzi jakikolwiek probem z dostepem do srodowiska {@link ModuleQueryException}
   * @param name - nazwa katalogu
   * @param parentId - dylrktoria nadrzedna dla nowego katalogu
   * @return identyfikator utworzonego katalogu
   */
  public Long addDirectory(String name, Long parentId)
    throws DirectoryDoesNotExistException, DirectoryAlreadyExistException, ModuleQueryException
    {
      Current current = Instance.getCurrent();
      PSession palioSession = current.getSession();
      Long userId = palioSession.getUserID();
      return addDirectory(name, parentId, userId);
    }

  /**
   * Dodaje nowy katalog do wybranego katalogu.
   * 1. jesli juz istnieje katalog o podanej nazwie w danym katalogu docelowym wyrzucany jest wyjatek {@link palio.modules.wmd.exception.DirectoryAlreadyExistException}
   * 2. jesli nie ma katalogu docelowego - wyjątek {@link palio.modules.wmd.exception.DirectoryDoesNotExistException}
   * 3. jesli zachodzi jakikolwiek probem z dostepem do srodowiska {@link ModuleQueryException}
   * @param name - nazwa katalogu
   * @param parentId - dylrktoria nadrzedna dla nowego katalogu
   * @param owner - wlasciciel katalogu
   * @return identyfikator utworzonego katalogu
   */
  public Long addDirectory(String name, Long parentId, Long owner)
    throws DirectoryDoesNotExistException, DirectoryAlreadyExistException, ModuleQueryException
    {
        // An explicit owner with no status creates a NORMAL directory.
        return addDirectory(name, parentId, owner, "NORMAL");
    }

  /**
   * Dodaje nowy katalog do wybranego katalogu.
   * 1. jesli juz istnieje katalog o podanej nazwie w danym katalogu docelowym wyrzucany jest wyjatek {@link palio.modules.wmd.exception.DirectoryAlreadyExistException}
   * 2. jesli nie ma katalogu docelowego - wyjątek {@link palio.modules.wmd.exception.DirectoryDoesNotExistException}
   * 3. jesli zachodzi jakikolwiek probem z dostepem do srodowiska {@link ModuleQueryException}
   * @param name - nazwa katalogu
   * @param parentId - dylrktoria nadrzedna dla nowego katalogu
   * @param owner - wlasciciel katalogu
   * @param status status nowego katalogu (NORMAL, HIDDEN, DELETED)
   * @return identyfikator utworzonego katalogu
   */
  public Long addDirectory(String name, Long parentId, Long owner, String status)
    throws DirectoryDoesNotExistException, DirectoryAlreadyExistException, ModuleQueryException
    {
      startTransaction();
      try
        {
          Long result = null;
          Directory parentDir = getDir(parentId);
          // A parent marked DELETED counts as missing.
          if (parentDir == null)
            throw new DirectoryDoesNotExistException(parentId);

          // Names are compared with equals, so the duplicate check is case-sensitive.
          List<Directory> childrenDirs = listDirs(parentId);
          for (Directory dir : childrenDirs)
            {
              if (dir.getName().equals(name))
                throw new DirectoryAlreadyExistException(name);
            }

          Directory directory = new Directory();
          directory.setParent(parentDir);
          directory.setName(name);
          directory.setOwner(owner);
          directory.setCreateDate(new Date());
          RecordStatus recordStatus = status != null ? RecordStatus.valueOf(status) : RecordStatus.NORMAL;
          directory.setStatus(recordStatus);
          if (saveDir(directory))
            result = directory.getId();

          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      catch (DirectoryAlreadyExistException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda kopiuje plik oraz zwraca true jesli wszystko przebieglo poprawnie.
   * Jesli wystapil blad - zwracaj false.
   * Kopiowanie pliku polega na stworzeniu nowego pliku o identycznych atrybutach i zawartosci.
   * Nazwa pliku nie ulega zmianie.
   * @param fileId - id pliku do skopiowania
   * @param dirId - dektoria docelowa nowo powstalego pliku (tam zostanie skopiowany)
   */
  public Boolean copyFile(Long fileId, Long dirId)
    {
      startTransaction();
      try
        {
          File oldFile = getFile(fileId);
          File newFile = oldFile.newInstance();
          Directory newLocationDirectory = getDir(dirId);
          Long newLocationDirectoryId = newLocationDirectory.getId();
          Long publicDirId = getPublicDirectoryId();
          newFile.setDirectory(newLocationDirectory);
          // A copy takes the owner of the target directory, except when the target is the public
          // directory, where it keeps the original file's owner.
          if(!newLocationDirectoryId.equals(publicDirId))
            newFile.setOwner(newLocationDirectory.getOwner());
          else
            newFile.setOwner(oldFile.getOwner());
          Boolean result = saveFile(newFile);
          commitTransaction();
          return result;
        }
      catch (Exception e)
        {
          rollbackTransaction();
          return false;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda przenosi plik i zwraca true jesli wszystko przebieglo poprawnie.
   * Jesli wystapil blad - zwraca false. Jesli zwracany jest false, wszystkie
   * akcje wykonane w zapisie do bazy ulegaja wycofaniu.
   * Przenoszenie pliku polega na zmianie atrubutu directory_id w encji
   * @param fileId - id pliku ktory ma byc przeniesiony
   * @param dirId - dektoria docelowa pliku
   */
  public Boolean moveFile(Long fileId, Long dirId)
    {
      startTransaction();
      try
        {
          File file = getFile(fileId);
          Directory newLocationDirectory = getDir(dirId);
          file.setDirectory(newLocationDirectory);
          file.setUpdateDate(new Date());
          Boolean result = saveFile(file);
          commitTransaction();
          return result;
        }
      catch (Exception e)
        {
          rollbackTransaction();
          return false;
        }
      finally
        {
          stopTransaction();
        }
    }

  public Boolean copyDirectory(Long dirId, Long destDirId) throws InvalidDestinationException, ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      FileDAO fileDao = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          Directory directory = dirDao.getById(dirId, false);
          Directory destDirectory = dirDao.getById(destDirId, false);
          if (isRelated(directory, destDirectory, dirDao))
            throw new InvalidDestinationException();
          boolean copied = copyDirectory(directory, destDirectory, dirDao, fileDao);
          commitTransaction();
          return copied;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      catch (InvalidDestinationException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public Boolean moveDirectory(Long dirId, Long destDirId) throws InvalidDestinationException, ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Directory directory = dirDao.getById(dirId, false);
          // Moving a directory into its current parent is rejected, as is moving it into or below
          // itself.
          if (directory.getParent().getId().equals(destDirId))
            throw new InvalidDestinationException();
          Directory destDirectory = dirDao.getById(destDirId, false);
          if (isRelated(directory, destDirectory, dirDao))
            throw new InvalidDestinationException();
          directory.setParent(destDirectory);
          dirDao.persist(directory);
          commitTransaction();
          return true;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      catch (InvalidDestinationException e)
        {
          commitTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda zmienia nazwe pliku i zwraca jako wartosc true jesli udalo sie
   * dokonac zmiany w przeciwnym razie - false
   * @param fileId - id pliku
   * @param name - nowa nazwa pliku
   */
  public Boolean renameFile(Long fileId, String name) throws ModuleQueryException
    {
      FileDAO fileDAO = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          boolean result = fileDAO.renameFile(fileId, name);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public Boolean updateFileContent(Long fileId, Long size, byte[] content) throws ModuleQueryException
    {
      FileDAO fileDAO = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          boolean result = fileDAO.updateFileContent(fileId, content);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda dodaje do pliku content o cześć byte-ów
   * @param fileId - id pliku
   * @param contentPart - tablica byte-ów z danymi
   */
  public Boolean appendFileContent(Long fileId, byte[] contentPart)
    {
      try {
          String url = getSqlModule().getUrl("palio");
          // On Oracle the chunk is appended in the database by a stored procedure. Every other
          // database loads and rewrites the whole content. If the URL cannot be read, the method
          // falls back to the rewrite path.
          if (url.contains("oracle")){
              return appendFileContentByDBMS(fileId, contentPart);
          } else {
              return appendContent(fileId, contentPart);
          }
      } catch (PalioException e) {
          Logger.error(this.instance, "WMD@appendFileContent",e);
          return appendContent(fileId, contentPart);
      }
    }

  // Oracle: content is appended by the APPEND_BLOB_CONTENT stored procedure
  private Boolean appendFileContentByDBMS(Long fileId, byte[] contentPart) {
      startTransaction();
      try
      {
          getSqlModule().executeProcedure("palio", "APPEND_BLOB_CONTENT(?,?)", new Object[]{fileId, contentPart});
          commitTransaction();
          return true;
      } catch (Exception e) {
          Logger.error(this.instance, "WMD@appendFileContent",e);
          rollbackTransaction();
          return false;
      }
      finally
      {
          stopTransaction();
      }
  }

  // Appends by rewriting the whole content of the file
  private Boolean appendContent(Long fileId, byte[] contentPart) {
    startTransaction();
    try
      {
        File file = getFile(fileId);
        byte[] content = file.getContent();
        // A file with no content is treated as empty. Example: 3 stored bytes plus a 2-byte part
        // gives a 5-byte array, with the new bytes at indexes 3 and 4.
        if(content == null)
            content = new byte[0];
        byte[] newContent = new byte[content.length + contentPart.length];
        System.arraycopy(content, 0, newContent, 0, content.length);
        System.arraycopy(contentPart, 0, newContent, content.length, contentPart.length);
        file.setContent(newContent);
        file.setUpdateDate(new Date());
        boolean result = saveFile(file);
        commitTransaction();
        return result;
      }
    catch (Exception e)
      {
        Logger.error(this.instance, "WMD@appendFileContent",e);
        rollbackTransaction();
        return false;
      }
    finally
      {
        stopTransaction();
      }
  }

    public Boolean renameDirectory(Long dirId, String name)
    {
        startTransaction();
        try
        {
            Directory dir = getDir(dirId);
            dir.setName(name);
            boolean result = saveDir(dir);
            commitTransaction();
            return result;
        }
        catch (Exception e)
        {
            rollbackTransaction();
            Logger.error(this.instance, "WMD@renameDirectory", e);
            return false;
        }
        finally
        {
            stopTransaction();
        }
    }

  /**
   * Metoda usuwa plik dla podanego numeru pliku zwraca true jesli operacja przyjdzie pomyslnie,<br>
   * W przypadku niepowodzenia zwraca false.
   * @param fileId - id pliku
   */
  public Boolean deleteFile(Long fileId) throws ModuleQueryException
    {
      FileDAO fileDAO = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          boolean result = fileDAO.deleteFile(fileId);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda usuwa katalog oraz wszystkie pliki, które się w nim znajdują (rekursywnie).
   * Usówanie katalogu polega na aktualizacji encji w tabeli hib_wmd_directory i zmianie pola STATUS
   * na DELETED, co oznacza, ze rekord ten zostal usuniety.
   * @return true w przypadku powodzenia - w przeciwnym false
   */
  public Boolean deleteDirectory(Long dirId) throws PalioException
    {
      startTransaction();
      int entitiesRemoved = 0;
      try
        {
          FileDAO fileDao = FileDAO.getInstance(connector);
          DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);

          Directory dir = dirDao.getById(dirId, false);
          entitiesRemoved = deleteDirectory(dir, dirDao, fileDao);
          commitTransaction();
        }
      catch (ModuleQueryException e)
        {
          Logger.error(this.instance, "WMD.deleteDirectory(" + dirId + ")");
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
      // True whenever the recursive walk finishes, because the directory itself is always counted.
      return entitiesRemoved > 0;
    }


  /**
   * Metoda listuje wszystkie podkatalogi dla podanego directory id.
   * @return lista objects, kazdy obiekt to 7 atrybutow wylistowanego katalogu:
   * <ul>
   * <li>id numer katalogu
   * <li>name nazwa
   * <li>owner wlasciciel
   * <li>parent_id numer katalogu nadrzednego
   * <li>status nazwa statusu
   * <li>create_date data utworzenia
   * <li>delete_date data usuniecia
   * </ul>
   */
  public List<Object[]> listSubDirectories(Long dirId) throws ModuleQueryException
    {
      startTransaction();
      try
        {
          List<Directory> subDirs = listDirs(dirId);
          List<Object[]> subDirsAttribs = new ArrayList<Object[]>(subDirs.size());
          for (Directory subDir : subDirs)
            {
              Object[] attributes = getDirArray(subDir);
              subDirsAttribs.add(attributes);
            }
          commitTransaction();
          return subDirsAttribs;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda listuje wszystkie pliki dla podanego directory, parametr
   * <code>withContent</code> określa czy lista plików ma zawierać informacje o ich
   * treści (jako atrybut content)
   * @return lista object[] z plikami
   */
  public List<Object[]> listFiles(Long dirId, Boolean withContent) throws ModuleQueryException
    {
      // A null flag means no content.
      boolean addContent = withContent != null && withContent.booleanValue();
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      List<Object[]> filesAttribs = null;
      startTransaction();
      try
        {
          if(addContent)
            {
              List<File> files = dirDao.listFiles(dirId);
              filesAttribs = new ArrayList<Object[]>(files.size());
              for (File file : files)
                {
                  Object[] attributes = fileToArray(file, addContent);
                  filesAttribs.add(attributes);
                }
            }
          else
            {
              // Without content the rows come from a DAO query that does not load the content.
              filesAttribs = dirDao.listFilesNoContent(dirId);
            }
          commitTransaction();
          return filesAttribs;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda listuje wszystkie nazwy plików dla danego katalogu
   * @return lista object[] z plikami
   */
  public List<Object[]> listFilesNames(Long dirId) throws PalioException
    {
        startDefaultConnectorTransaction();
        try
        {
            // Raw SQL on the "palio" connector with no status filter, so names of files in any
            // status are listed.
            List<Object[]> filesNamesList = getSqlModule().read("palio", "select name from hib_wmd_file where directory = ?", new Object[]{dirId});
            commitTransaction();
            return filesNamesList;
        } catch (PalioException e) {
            rollbackTransaction();
            throw e;
        }
        finally
        {
            stopTransaction();
        }
    }
  /**
   * Metoda pobiera dane zwiazane dla okreslonego plik - jego numer, numer wlasciciela, nazwe, mime type,date create,delete,
   * update, etc.
   * @param fileId - numer pliku
   * @param withContent - czy dodac content?
   * @return object z informacjami o pliku
   */
  public Object[] getFile(Long fileId, Boolean withContent) throws ModuleQueryException
    {
      boolean addContent = withContent != null && withContent.booleanValue();
      FileDAO fileDao = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          Object[] result = null;
          // Without content the DAO returns the row directly. With content the file is loaded by
          // id with no status filter, so files marked DELETED are returned too.
          if(!addContent)
            {
              result = fileDao.getFileNoContent(fileId);
            }
          else
            {
              File file = fileDao.getById(fileId, false);
              if(file != null)
                result = fileToArray(file, addContent);
            }
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda pobiera dane zwiazane dla okreslonego directory - jego numer, nazwe, numer wlasciciela,
   * numer katalogu nadrzednego, status, date create, delete.
   * (id, name, owner, parent_id, status, create_date, delete_date)
   * @param dirId - numer directory
   * @return object z informacjami o katalogu
   */
  public Object[] getDirectory(Long dirId)
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Directory directory = dirDao.getById(dirId, false);
          // The commit happens before the null check, so an unknown id also ends in a committed
          // transaction and returns null.
          commitTransaction();
          if(directory == null)
            return null;

          return getDirArray(directory);
        }
      catch (Exception e)
        { // to wrong ID, etc...
          Logger.error(this.instance, "WMD@getDirectory",e);
          rollbackTransaction();
          return null;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda pobiera id katalogu domowego dla podanego użytkownika
   * @param userId numer użytkownika
   * @return id katalogu domowego
   */
  public Long getHomeDirectoryId(Long userId) throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Directory homeDir = dirDao.getHomeDirectory(userId);
          commitTransaction();
          if(homeDir == null)
            return null;
          else
            return homeDir.getId();
        }
      catch (Exception e)
        { // to wrong ID, etc...
          Logger.error(this.instance, "WMD@getHomeDirectoryId",e);
          rollbackTransaction();
          return null;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda pobiera id katalogu resources.
   * @return id katalogu resources
   */
  public Long getResourcesDirectoryId() throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Directory resDir = dirDao.getResourcesDirectory();
          commitTransaction();
          if(resDir == null)
            return null;
          else
            return resDir.getId();
        }
      catch (Exception e)
        { // to wrong ID, etc...
          Logger.error(this.instance, "WMD@getResourcesDirectoryId",e);
          rollbackTransaction();
          return null;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda pobiera id katalogu nadrzednego.
   * @param dirId id katalogu
   * @return id katalogu nadrzędnego
   */
  public Long getDirectoryParentId(Long dirId)
    {
      startTransaction();
      try
        {
          Directory dir = getDir(dirId);
          Long result = null;
          // The root directory and directories marked DELETED both give null.
          if(dir != null && !dir.isRootDirectory())
            result = dir.getParent().getId();
          commitTransaction();
          return result;
        }
      catch (Exception e)
        { // to wrong ID, etc...
          Logger.error(this.instance, "WMD@DirectoryParentId",e);
          rollbackTransaction();
          return null;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda pobiera rozmiar katalogu dla podanego id numeru katalogu.
   * @param dirId - id numer katalogu
   * @return laczny rozmiar plikow w katalogu i jego podkatalogach
   */
  public Long getDirectorySize(Long dirId) throws ModuleQueryException
    {
      startTransaction();
      try
        {
          Directory dir = getDir(dirId);
          Long result = getDirFilesSize(dir);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda wyznacza URL do pliku.
   *
   *  Wykorzystywana jest do tego metoda Page.mediaURL()
   *  Pliki to nie sa standardowe mime pliki - sa odpowiednimi wpisami w bazie danych zawierajacymi pewne atrybuty
   *
   * @param fileId - id numer pliku
   * @return URL do pliku
   *
   */
  public String getFileURL(Long fileId) throws ModuleQueryException
    {
      FileDAO fileDao = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          Object[] params = fileDao.getFileNoContent(fileId);
          commitTransaction();
          if (params == null)
            return null;
          // A configured external connector name takes precedence over the Hibernate connector's
          // name. params[0] is the file id, and the remaining arguments name the hib_wmd_file
          // columns that serve the media.
          final String connectorName = config.getExternalConnectorName() == null ? connector.getName() : config.getExternalConnectorName();
          return Page.mediaURL(connectorName, "hib_wmd_file", "id", "name", "mime_type", "update_date", "fsize", "content", params[0]);
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
      {
        stopTransaction();
      }
    }

  /**
   * Metoda pobiera wirtualną ścieżkę do domyślnej ikony dla katalogu.
   */
  public String getDirectoryIconURL() throws ModuleQueryException
    {
      // The id is cached on this module instance after the first lookup. A null result is looked
      // up again on the next call.
      if(directoryIconResourceId == null)
        {
          try
          {
              FileDAO dao = FileDAO.getInstance(connector);
              startTransaction();
              directoryIconResourceId = dao.getDirectoryIconId();
              commitTransaction();
           }
          catch (ModuleQueryException e)
            {
              rollbackTransaction();
              throw e;
            }
          finally
            {
              stopTransaction();
            }
      }
      return getFileURL(directoryIconResourceId);
    }

  /**
   * Metoda pobiera wirtualną ścieżkę do ikony dla pliku.
   * @param fileId numer pliku
   */
  public String getFileIconURL(Long fileId) throws ModuleQueryException
    {
      FileDAO dao = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          Object[] fileParams = dao.getFileNoContent(fileId);
          if(fileParams == null)
            {
                commitTransaction();
                return null;
            }
          String extension = "";
          String name = (String) fileParams[1];
          // The extension is whatever follows the last dot. Example: "report.tar.gz" gives "gz",
          // while "README" and "name." give "", which maps to the no-extension icon. Index 1 of
          // the no-content row is the file name.
          int dotPos = name.lastIndexOf(".");
          if(dotPos != -1)
            extension = name.substring(dotPos + 1);
          return getIconURL(extension);
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * Metoda pobiera wirtualną ścieżkę do ikony dla rozszerzenia.
   *
   * @param extension rozszerzenie pliku
   */
   public String getFileIconURL(String extension) throws ModuleQueryException
    {
      startTransaction();
      try
        {
          return getIconURL(extension);
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public Boolean setFileStatus(Long fileId, String status)
  {
    Boolean result = false;
    startDefaultConnectorTransaction();
    try
      {
        // Stores the numeric id of the status, not its name, and also stamps update_date. An
        // unknown status name fails the call with false.
        RecordStatus recordStatus = RecordStatus.valueOf(status);
        getSqlModule().write("palio", "update hib_wmd_file set status = ?, update_date = ? where id = ?",
          new Object[]{recordStatus.id.intValue(), new Date(), fileId});
        commitTransaction();
        result = true;
      }
    catch (Exception e)
      {
        rollbackTransaction();
        Logger.error(this.instance, "WMDU.setFileStatus)", e);
      }
    finally
      {
        stopTransaction();
      }
    return result;
  }

  /**
   * A directory already marked DELETED is treated as missing by getDir, so it yields false here.
   */
  public Boolean setDirectoryStatus(Long dirId, String status)
    {
      startTransaction();
      try
        {
          Directory dir = getDir(dirId);
          RecordStatus recordStatus = RecordStatus.valueOf(status);
          dir.setStatus(recordStatus);
          boolean result = saveDir(dir);
          commitTransaction();
          return result;
        }
      catch (Exception e)
        {
          rollbackTransaction();
          Logger.error(this.instance, "WMD@setDirectoryStatus",e);
          return false;
        }
      finally
        {
          stopTransaction();
        }
    }

  /**
   * The root directory has no parent, so asking about it fails and returns false.
   */
  public Boolean isParentDirectory(Long dirId, Long parentDirId)
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Directory baseDir = dirDao.getById(dirId, false);
          boolean result = baseDir.getParent().getId().equals(parentDirId);
          commitTransaction();
          return result;
        }
      catch (Exception e)
        {
          rollbackTransaction();
          Logger.error(this.instance, "WMD@isParentDirectory",e);
          return false;
        }
      finally
        {
          stopTransaction();
        }
    }

  public Boolean isRelated(Long dirId, Long destDirId) throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Directory directory = dirDao.getById(dirId, false);
          Directory destDirectory = dirDao.getById(destDirId, false);
          boolean result = isRelated(directory, destDirectory, dirDao);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public Long getQuotaUsed(Long userId) throws ModuleQueryException
    {
      FileDAO fileDao = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          Long result = fileDao.getFilesSize(userId);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public List<Object[]> findFiles(String fileName, Long fileSize, Long userId, String mimeType) throws ModuleQueryException
    {
      FileDAO fileDao = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          List<Object[]> result = fileDao.findFile(fileName, fileSize, userId, mimeType);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public List<Object[]> listUserDeletedFiles(Long userId) throws ModuleQueryException
    {
      FileDAO fileDao = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          List<Object[]> result = fileDao.listUserDeletedFiles(userId);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public List<Object[]> listUserDeletedDirectories(Long userId) throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          List<Object[]> result = new ArrayList<Object[]>();
          for (Directory dir : dirDao.listUserDeletedDirectories(userId))
            {
              result.add(getDirArray(dir));
            }
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public List<Object[]> listDeletedFiles(Long dirId) throws ModuleQueryException
    {
      FileDAO fileDao = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          List<Object[]> result = fileDao.listDeletedFiles(dirId);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public List<Object[]> listDeletedDirectories(Long dirId) throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          List<Object[]> result = new ArrayList<Object[]>();
          for (Directory dir : dirDao.listDeletedDirectories(dirId))
            {
              result.add(getDirArray(dir));
            }
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public Boolean deleteDirectoryPermanently(Long dirId) throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Directory dir = dirDao.getById(dirId, false);
          boolean result = deleteDirectoryPermanently(dir, dirDao);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

  public Boolean deleteFilePermanently(Long fileId)
    {
      FileDAO fileDao = FileDAO.getInstance(connector);
      startTransaction();
      try
        {
          File toDelete = fileDao.getById(fileId, false);
          boolean result = fileDao.remove(toDelete);
          commitTransaction();
          return result;
        }
      catch (Exception e)
        {
          rollbackTransaction();
          Logger.error(this.instance, "WMD@deleteFilePermanently",e);
          return false;
        }
      finally
        {
          stopTransaction();
        }
    }

  public Boolean restoreDirectory(Long dirId) throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
        {
          Directory dir = dirDao.getById(dirId, false);
          boolean result = restoreDirectory(dir, dirDao);
          commitTransaction();
          return result;
        }
      catch (ModuleQueryException e)
        {
          rollbackTransaction();
          throw e;
        }
      finally
        {
          stopTransaction();
        }
    }

    /**
     * Loads the file through the DAO directly, so files marked DELETED are found here, unlike with
     * the private getFile.
     */
    public Boolean restoreFile(Long fileId) throws ModuleQueryException
    {
        FileDAO fileDao = FileDAO.getInstance(connector);
        startTransaction();
        try
        {
            File file = fileDao.getById(fileId, false);
            file.setStatus(RecordStatus.NORMAL);
            boolean result = saveFile(file);
            commitTransaction();
            return result;
        }
        catch (Exception e)
        {
            rollbackTransaction();
            Logger.error(this.instance, "WMD@restoreFile",e);
            return false;
        }
        finally
        {
            stopTransaction();
        }
    }

  /**
   * The root directory is created on demand when it does not exist yet.
   */
  public Long getRootDirectoryId() throws ModuleQueryException
  {
      DirectoryDAO dao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
      {
          Directory dir = dao.getRootDirectory();
          Long result = null;
          if (dir == null)
          {
              if (createRootDirectory())
              {
                  result = dao.getRootDirectory().getId();
              }
          }
          else
          {
              result = dir.getId();
          }
          commitTransaction();
          return result;
      }
      catch (ModuleQueryException e)
      {
          rollbackTransaction();
          throw e;
      }
      finally
      {
          stopTransaction();
      }

  }

  /**
   * Metoda pobiera id katalogu Public.
   * @return id katalogu Public
   */
  public Long getPublicDirectoryId() throws ModuleQueryException
    {
      DirectoryDAO dao = DirectoryDAO.getInstance(connector);
      startTransaction();
      try
          {
              Long result = dao.getPublicDirectoryId();
              commitTransaction();
              return result;
          }
      catch (ModuleQueryException e)
          {
              rollbackTransaction();
              throw e;
          }
      finally
          {
            stopTransaction();
          }
    }

    /**
     * Zwraca calkowita wielkosc zajetego miejsca przez plik, wazne dla oraculka
     * @param fileId id pliku
     * @return wielkosc zajetego miejsca przez plik lub null w razie wystapienia bledu
     */
    public Long getCalculatedFileSize(Long fileId) throws PalioException
    {
      String uploadSizeQuery = "";
      String url = getSqlModule().getUrl("palio");
      // The content length is read in SQL on Oracle and PostgreSQL. Any other database falls back
      // to loading the whole content into memory.
      if (url.contains("oracle")){
          uploadSizeQuery = "select DBMS_LOB.GETLENGTH(content) from hib_wmd_file where id = ?";
      } else if (url.contains("postgresql")){
          uploadSizeQuery = "select octet_length(content) from hib_wmd_file where id = ?";
      }
      else return getCalculatedUploadSize(fileId);
      Object[] uploadSize = getSqlModule().readLine("palio",
              uploadSizeQuery,
              new Object[]{fileId});
      // A row with a null length counts as 0. No row at all returns null.
      if(uploadSize != null && uploadSize.length > 0)
        return uploadSize[0] == null ? 0L : Long.valueOf(uploadSize[0].toString());
      else // it means that file was not selected
        return null;
    }

  public String getUploadURL()
    {
      Current current = Instance.getCurrent();
      if(current != null)
        {
          Instance instance = current.getInstance();
          StringBuilder buf = new StringBuilder(640);
          // Only html clients get a full URL with the instance name, optional session parameters
          // and a checksum. Every other case gets the bare context path plus "wmd".
          if ("html".equals(current.getClientType()))
            {
              Page._hostURL(buf, current.getQueryProtocol(), current.getQueryHost(), instance.runSecure(), instance.runHost(), null, current.getInstance().includeUrlContext());
              buf.append("wmd?");
              // Marks where the query parameters begin. It is passed with the buffer to
              // HTTPaddCheckSum.
              int offset = buf.length();
              buf.append("_Instance=").append(instance.getName());
              PSession session = Instance.getCurrent().getSession();
              if (session != null && instance.isSessionUrl())
        	{
        	  buf.append("&_SessionID=").append(session.getID());
        	  buf.append("&_SessionKey=").append(session.getKey());
        	}
              return Utils.HTTPaddCheckSum(instance.getSID(), buf, offset);
            }
          else
            return PalioServer.getContextPath() + "wmd";
        }
      else
      {
        return PalioServer.getContextPath() + "wmd";
      }
    }

  /**
   * Returns the fixed "palio" name used for raw SQL, which is not necessarily the Hibernate
   * connector's name.
   */
  public String getConnectorName()
    {
      return this.connectorName;
    }

  /**
   * The id comes from the hib_wmd_file_s sequence on the "palio" connector. -1 means the sequence
   * could not be read.
   */
  public Long getNewId()
   {
     Long wmdId = -1L;
     startDefaultConnectorTransaction();
     try
       {
          wmdId = getSqlModule().getSequence("palio", "hib_wmd_file_s");
          commitTransaction();
       }
     catch (PalioException e)
       {
           Logger.error(this.instance, "WMD@getNewId", e);
           rollbackTransaction();
       }
     finally
       {
          stopTransaction();
       }
     return wmdId;
   }


  // ============================================================
  // Internal methods
  // ============================================================

  /**
   * Metoda zlicza rekurencyjnie laczny rozmiar plikow w podanym katalogu i jego podkatalogach
   * @param dir - katalog wejicowy
   */
  private Long getDirFilesSize(Directory dir)
    throws ModuleQueryException
    {
      // Sums the file sizes of the directory and all its subdirectories recursively. Example: 100
      // bytes directly in the directory plus 40 and 60 in two subdirectories gives 200.
      Long result = 0L;
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      FileDAO fileDao = FileDAO.getInstance(connector);

      List<Directory> subDirs = dirDao.listDirectories(dir.getId());
      for (Directory subDir : subDirs)
        {
          result += getDirFilesSize(subDir);
        }

      result += fileDao.getDirFilesSize(dir.getId());

      return result;
    }

  /**
   * Indexes 0 to 9 are id, name, owner, create, delete and update dates, size, status, mime type
   * and directory id. Content is at index 10 only when requested. Status is the RecordStatus
   * object here, unlike the name String in getDirArray.
   */
  private Object[] fileToArray(File file, boolean withContent)
    {
      if(file == null)
        return null;
      Object[] attributes = null;
      if(withContent)
        {
          attributes = new Object[11];
        }
      else
        {
          attributes = new Object[10];
        }
      attributes[0] = file.getId();
      attributes[1] = file.getName();
      attributes[2] = file.getOwner();
      attributes[3] = file.getCreateDate();
      attributes[4] = file.getDeleteDate();
      attributes[5] = file.getUpdateDate();
      attributes[6] = file.getSize();
      attributes[7] = file.getStatus();
      attributes[8] = file.getMimeType();
      attributes[9] = file.getDirectory().getId();
      if(withContent)
        attributes[10] = file.getContent();
      return attributes;
    }

  /**
   * Metoda usuwa wszystkie pliki we wszystkich poddrzewach i usuwa cale drzewo katalogow
   * @param dir - katalog bazowy
   * @return ilosc usunietych plikow i katalogow
   */
  private int deleteDirectory(Directory dir, DirectoryDAO dirDao, FileDAO fileDao)
    throws ModuleQueryException
    {
      // Soft delete, bottom-up. Files are marked first, then each subtree, then this directory
      // gets status DELETED and a delete date. The count includes every directory, so a completed
      // walk always returns at least 1.
      int entitiesRemoved = dirDao.removeAllFiles(dir.getId());
      List<Directory> childDirs = dirDao.listDirectories(dir.getId());
      for (Directory subDir : childDirs)
        {
          entitiesRemoved += deleteDirectory(subDir, dirDao, fileDao);
        }

      dir.setStatus(RecordStatus.DELETED);
      dir.setDeleteDate(new Date());
      dirDao.persist(dir);
      ++entitiesRemoved;

      return entitiesRemoved;
    }

  /** Metoda sprawdza czy istnieje "powiązanie" rodzicielskie pomiedzy
   * directory i destDir w kontekscie przenoszenia tj. czy destDir lub rodzic
   * destDir jest katalogiem directory lub jednym z jego podkatalogow.
   */
  private boolean isRelated(Directory directory, Directory destDir, DirectoryDAO dirDAO)
    throws ModuleQueryException
    {
      // True when the destination is the source directory itself, or its parent is the source
      // directory or any directory below it, found by walking the source subtree.
      if (destDir.equals(directory) || destDir.getParent().equals(directory))
        return true;
      List<Directory> subDirs = dirDAO.listDirectories(directory.getId());
      for (Directory subDir : subDirs)
        {
          if (isRelated(subDir, destDir, dirDAO))
            return true;
        }
      return false;
    }

  private boolean copyDirectory(Directory sourceDir, Directory parentDestDir, DirectoryDAO dirDao, FileDAO fileDao)
    throws ModuleQueryException
    {
      // The copy is persisted before anything is attached, so it has an id before its files and
      // subdirectories point to it. It keeps the source owner, and copyFile0 gives each copied
      // file that same owner. The copy stops at the first failure and returns false.
      Directory destDir = sourceDir.newInstance();
      destDir.setParent(parentDestDir);
      destDir.setOwner(sourceDir.getOwner());
      dirDao.persist(destDir);

      List<File> files = dirDao.listFiles(sourceDir.getId());
      for (File file : files)
        {
          if (!copyFile0(file, destDir, fileDao))
            return false;
        }

      List<Directory> childDirs = dirDao.listDirectories(sourceDir.getId());
      for (Directory subDir : childDirs)
        {
          if (!copyDirectory(subDir, destDir, dirDao, fileDao))
            return false;
        }

      return true;
    }

  private boolean copyFile0(File file, Directory parentDir, FileDAO fileDao)
    {
      File newFile = file.newInstance();
      newFile.setDirectory(parentDir);
      newFile.setOwner(parentDir.getOwner());
      fileDao.persist(newFile);
      return newFile.getId() != null;
    }

  /**
   * A file marked DELETED is returned as null, so callers treat it as missing.
   */
  private File getFile(Long fileId)
    {
      FileDAO fileDao = FileDAO.getInstance(connector);
      File file = fileDao.getById(fileId, false);
      if(file != null && file.getStatus().equals(RecordStatus.DELETED))
        return null;
      else
        return file;
    }

  /**
   * Metoda listuje wszystkie podkatalogi dla podanego directory id.
   */
  private List<Directory> listDirs(Long dirId) throws ModuleQueryException
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      return dirDao.listDirectories(dirId);
    }

  /**
   * A directory marked DELETED is returned as null, so callers treat it as missing.
   */
  private Directory getDir(Long dirId)
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      Directory directory = dirDao.getById(dirId, false);
      if(directory != null && directory.getStatus().equals(RecordStatus.DELETED))
        return null;
      else
        return directory;
    }

  /**
   * Success means persist returned an entity that has an id.
   */
  private boolean saveFile(File file)
    {
      FileDAO fileDao = FileDAO.getInstance(connector);
      File newFile = fileDao.persist(file);
      return newFile.getId() != null;
    }

  private boolean saveDir(Directory directory)
    {
      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      Directory newDir = dirDao.persist(directory);
      return newDir.getId() != null;
    }

  /**
   * The row has 7 entries: id, name, owner, parent id (null for the root), status name as a
   * String, create date and delete date.
   */
  private Object[] getDirArray(Directory dir)
    {
      Object[] attributes = new Object[7];
      attributes[0] = dir.getId();
      attributes[1] = dir.getName();
      attributes[2] = dir.getOwner();
      attributes[3] = dir.getParent() != null ? dir.getParent().getId() : null;
      attributes[4] = dir.getStatus().name();
      attributes[5] = dir.getCreateDate();
      attributes[6] = dir.getDeleteDate();
      return attributes;
    }

  /**
   * Metoda wywoływana rekurencyjnie usuwa katalog wraz z wszystkimi plikami i podkatalogami
   * @param dir - directory to delete
   * @return true - jesli udalo sie wykoanc poprawnie
   */
  private boolean deleteDirectoryPermanently(Directory dir, DirectoryDAO dirDao)
    throws ModuleQueryException
    {
      // The subdirectory list is read before this directory's files are removed. Children are
      // deleted before the parent row, and the first child that fails stops the walk with false.
      List<Directory> subdirs = dirDao.listAllDirectories(dir.getId());
      dirDao.removeAllFilesPermanently(dir.getId());
      for (Directory sub : subdirs)
        {
          boolean result = deleteDirectoryPermanently(sub, dirDao);
          if(!result)
            return false;
        }
      return dirDao.remove(dir);
    }

  /**
   * Metoda wywoływana rekurencyjnie przywraca katalog wraz z usunietymi plikami i podkatalogami
   * @param dir - directory to restore
   * @return true - jesli udalo sie wykoanc poprawnie
   */
  private boolean restoreDirectory(Directory dir, DirectoryDAO dirDao)
    throws ModuleQueryException
    {
      // Only subdirectories marked deleted are revisited. Their files are restored before
      // recursing, and each directory is set back to NORMAL only after its whole subtree.
      List<Directory> subdirs = dirDao.listDeletedDirectories(dir.getId());
      dirDao.restoreAllFiles(dir.getId());
      for (Directory sub : subdirs)
        {
          boolean result = restoreDirectory(sub, dirDao);
          if(!result)
            return false;
        }
      dir.setStatus(RecordStatus.NORMAL);
      return dirDao.persist(dir) != null;
    }

  private void addDefaultIcons()
    throws IOException, PalioException
    {

      DirectoryDAO dirDao = DirectoryDAO.getInstance(connector);
      FileDAO fileDao = FileDAO.getInstance(connector);
      Directory resourceDir = dirDao.getResourcesDirectory();
      ClassLoader cl = this.getClass().getClassLoader();
      for (String iconName : ResourcesIcons.ICON_NAMES)
        {
          // Each icon is read whole from the classpath under "icons/"; a missing one fails the
          // resources directory. It is stored as a HIDDEN file owned by user 0, with its size
          // taken from the bytes read.
          InputStream in = cl.getResourceAsStream("icons/" + iconName);
          if (in == null)
            throw new FileNotFoundException("icons/" + iconName);
          byte[] data;
          try
            {
              data = in.readAllBytes();
            }
          finally
            {
              in.close();
            }

          File iconToSave = new File();
          iconToSave.setContent(data);
          iconToSave.setName(iconName);
          iconToSave.setOwner(0L);
          iconToSave.setDirectory(resourceDir);
          iconToSave.setCreateDate(new Date());
          iconToSave.setUpdateDate(new Date());
          iconToSave.setStatus(RecordStatus.HIDDEN);
          iconToSave.setSize((long) data.length);
          fileDao.persist(iconToSave);
        }
    }

  /**
   * Pobiera url dla ikony dla podanego rozszerzenia
   * @param extension - rozszerzenie dla ktorego ma zostac zwrocony url ikony
   * @return - url dla ikony lub url dla domyslnej
   */
  private String getIconURL(String extension) throws ModuleQueryException
    {
      // Three cases: no extension gives the no-extension icon, an extension with a stored icon
      // gives that icon, and any other extension gives the unknown-extension icon. The two default
      // icon ids are cached in fields after the first lookup.
      FileDAO dao = FileDAO.getInstance(connector);
      if(extension == null || extension.length() == 0)
        {
          if(noExtensionIconResourceId == null)
          {
              noExtensionIconResourceId = dao.getNoExtensionIconId();
          }
          return getFileURL(noExtensionIconResourceId);
      }
      else
        {
          Long extensionIconId = dao.getExtensionIconId(extension);
          if(extensionIconId == null)
            {
              if(unknownExtensionIconResourceId == null)
              {
                  unknownExtensionIconResourceId = dao.getUnknownExtensionIconId();
              }
              return getFileURL(unknownExtensionIconResourceId);
            }
          else
            {
              return getFileURL(extensionIconId);
            }
        }
    }

  /**
   * Binds the transaction to the fixed "palio" connector. It is used by the methods that run raw
   * SQL through the sql module. Failures are only logged, so the caller continues without an open
   * transaction.
   */
  private void startDefaultConnectorTransaction()
    {
      try
        {
          Sql sql = getSqlModule();
          sql.transactionStart();
          sql.transactionAdd(new String[]{"palio"});
        }
      catch (PalioException e)
        {
          Logger.error(this.instance, "WMD.startDefautConnectorTransaction)", e);
        }
    }

  /**
   * Binds the transaction to the Hibernate connector's name, not to "palio". Failures are only
   * logged, so the calling method goes on without an open transaction.
   */
  private void startTransaction()
    {
      try
        {
          Sql sql = getSqlModule();
          sql.transactionStart();
          sql.transactionAdd(new String[]{this.connector.getName()});
        }
      catch (PalioException e)
        {
          Logger.error(this.instance, "WMD.startTransaction)", e);
        }
    }

  private void commitTransaction()
    {
      try
        {
          Sql sql = getSqlModule();
          sql.commit();
        }
      catch (PalioException e)
        {
          Logger.error(this.instance, "WMD.commitTransaction)", e);
        }
    }

  private void rollbackTransaction()
    {
      try
        {
          Sql sql = getSqlModule();
          sql.rollback();
        }
      catch (PalioException e)
        {
          Logger.error(this.instance, "WMD.commitTransaction)", e);
        }
    }

  private void stopTransaction()
    {
      try
        {
          Sql sql = getSqlModule();
          sql.transactionStop();
        }
      catch (PalioException e)
        {
          Logger.error(this.instance, "WMD.stopTransaction)", e);
        }
    }

    /**
     * The sql module is looked up from the instance on every call.
     */
    private Sql getSqlModule() throws PalioException
    {
        return (Sql) this.instance.getModule("sql");
    }

  /**
   * Pobiera całkowitą wielkość zajetego przez plik miejsca ( jego zawartość), zdatna do uzywania tylko w przypadku,
   * gdy baza nie jest oracle'owa
   * @param fileId id pliku
   * @return calkowita wielkos zajetego miejsca przez plik lub null w razie wystapienia bledu
   */
  private Long getCalculatedUploadSize(Long fileId)
  {
      // Loads the full content into memory to measure it. Missing content counts as 0 bytes, and
      // any failure returns null.
      startTransaction();
      try
        {
          File file = getFile(fileId);
          byte[] content = file.getContent();
          if(content == null)
              content = new byte[0];
          Long result = Long.valueOf(content.length);
          commitTransaction();
          return result;
        }
      catch (Exception e)
        {
          Logger.error(this.instance, "WMD@getCalculatedFileSize",e);
          rollbackTransaction();
          return null;
        }
      finally
        {
          stopTransaction();
        }
  }

  /**
   * Picks the connector used to create or update the tables, in priority order: a named existing
   * connector from the "connector" property, then a temporary "wmd_temp" connector when url, user
   * and password are all present, and otherwise the instance's "data" connector. A null properties
   * object is treated as empty.
   */
  private void createOrUpdateDatabase(Instance instance, Properties properties)
  {
    SQLPalioConnector palioConnector = null;
    if(properties == null)
      properties = new Properties();

    String connectorParam = properties.getProperty("connector");
    if(connectorParam != null)
        {
          // configuration for other existing connector passed to configurator
          palioConnector = (SQLPalioConnector)instance.getConnector(connectorParam);
        }
    else
        {
          boolean hasUrl = properties.containsKey("url");
          boolean hasUser = properties.containsKey("user");
          boolean hasPassword = properties.containsKey("password");
          if(hasUrl && hasUser && hasPassword)
            {
              // temporary connector built from the url, user and password properties
              try
              {
                  palioConnector = (SQLPalioConnector) Connector.getConnector(null, "wmd_temp",
                          properties.getProperty("url"), properties);
                  palioConnector.setInstance(instance);
                  palioConnector.init();
              } catch (PalioException e) {
                  // without a working connector the tables are not checked
                  Logger.error(instance, "WMD@createOrUpdateDatabase", e);
                  return;
              }
            }
          else
            // configuration for the default connector
            palioConnector = (SQLPalioConnector)instance.getConnector("data");
        }

    palioConnector.createOrUpdateDatabaseForModule(false, "wmd", this.getVersion(), new WMDScriptFactory());
  }

}
