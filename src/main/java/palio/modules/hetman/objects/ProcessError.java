package palio.modules.hetman.objects;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt Palio.
 */
public class ProcessError extends HetmanObject {

    /**
     * Sufix kodu obiektu palio domyœlnej operacji w momencie wykrycia, ¿e jakieœ
     * zlecenie jest w stanie b³êdu.
     */
    private static final String ERROR_OBJECT_CODE_SUFFIX = "error";

    /**
     * Konstruktor domyœlny.
     * 
     * @param process
     *            zlecenie
     * @param palioObjectCode
     *            kod obiektu Palio
     */
    public ProcessError(palio.modules.hetman.Process process, String palioObjectCode) {
	super(process, palioObjectCode);
    }

    /**
     * Podaje domyœlny kod obiektu palio (je¿eli kod nie zosta³ podanymw konstruktorze).
     * 
     * @return domyœlny kod d obiektu palio
     */
    protected String getDefaultPalioObjectCode() {
	// Default code is the process prefix plus ".error". For example, prefix "orders" gives
	// "orders.error".
	return getProcess().getPrefix() + "." + ERROR_OBJECT_CODE_SUFFIX;
    }

    /**
     * Wykonuje obiekt palio np. w momencie wykrycia, ze zlecenie znajduje siê
     * w stanie b³êdu.
     * 
     * @param instanceId
     *            id instancji?
     * @param e
     *            wyj¹tek
     * 
     * @throws PalioException
     *             wyj¹tek ogólny Palio
     * @throws HetmanException
     *             wyj¹tek b³êdu Hetmana
     */
    public void execute(Object instanceId, Throwable e) throws PalioException, HetmanException {
	// Only NoSuchObjectException is translated. Every other exception from the object reaches the
	// caller as thrown.
	try {
	    super.execute(instanceId, e);
	} catch (NoSuchObjectException ex) {
	    // nie ma obiektu procedury operacji b³êdu?
	    Logger.fatal(null, getProcess().getName(), PResources.get("Module.Hetman.Error.NoErrorObject", ex.getObjectCode()), ex, true);
	    // A missing error object is logged as fatal with its cause, then rethrown as
	    // HetmanException, so callers see one exception type.
	    throw new HetmanException(PResources.get("Module.Hetman.Error.NoErrorObject", ex.getObjectCode()), ex);
	}
    }

}
