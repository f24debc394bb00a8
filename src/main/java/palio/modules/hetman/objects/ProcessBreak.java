package palio.modules.hetman.objects;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt Palio.
 */
public class ProcessBreak extends HetmanObject {

    /**
     * Sufix kodu obiektu palio domyœlnej operacji w momencie wykrycia, ¿e jakieœ¿
     * zlecenie jest w stanie b³êdu.
     */
    private static final String BREAK_OBJECT_CODE_SUFFIX = "break";

    /**
     * Konstruktor domyœlny.
     * 
     * @param process
     *            zlecenie
     * @param palioObjectCode
     *            kod obiektu Palio
     */
    public ProcessBreak(palio.modules.hetman.Process process, String palioObjectCode) {
	super(process, palioObjectCode);
    }

    /**
     * Podaje domyœlny kod obiektu palio (je¿eli kod nie zosta³ podanymw konstruktorze).
     * 
     * @return domyœlny kod obiektu palio
     */
    protected String getDefaultPalioObjectCode() {
	// Default code is the process prefix plus ".break". For example, prefix "orders" gives
	// "orders.break".
	return getProcess().getPrefix() + "." + BREAK_OBJECT_CODE_SUFFIX;
    }

    /**
     * Wykonuje obiekt palio np. w momencie wykrycia, ¿e zlecenie znajduje siê
     * w stanie b³êdu.
     * 
     * @param instanceId
     *            id instancji?
     * 
     * @param message
     *            komunikat
     * 
     * @throws PalioException
     *             wyj¹tek ogólny Palio
     * @throws HetmanException
     *             wyj¹tek b³êdu Hetmana
     */
    public void execute(Object instanceId, String message) throws PalioException, HetmanException {
	// Only NoSuchObjectException is translated here. Other Palio and Hetman exceptions pass
	// through unchanged.
	try {
	    super.execute(instanceId, message);
	} catch (NoSuchObjectException ex) {
	    // nie ma obiektu procedury operacji b³êdu?
	    Logger.fatal(null, getProcess().getName(), PResources.get("Module.Hetman.Error.NoBreakObject", ex.getObjectCode()), null, true);
	    // A missing break object is logged as fatal and rethrown as HetmanException with the
	    // original as its cause, so callers never receive NoSuchObjectException from this method.
	    throw new HetmanException(PResources.get("Module.Hetman.Error.NoBreakObject", ex.getObjectCode()), ex);
	}
    }

}
