package palio.modules.hetman.objects;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt Palio.
 */
public class ProcessView extends HetmanObject {

    /**
     * Sufiks kodu obiektu palio procedury prezentacji informacji o zleceniach w
     * przegl¹darce.
     */
    private static final String VIEW_OBJECT_CODE_SUFFIX = "view";

    /**
     * Konstryktor domyœlny.
     * 
     * @param process
     *            zlecenie
     * @param palioObjectCode
     *            kon obiektu Palio
     */
    public ProcessView(palio.modules.hetman.Process process, String palioObjectCode) {
	super(process, palioObjectCode);
    }

    /**
     * Podaje domyœlny kod obiektu palio (je¿eli kod nie zosta³one podany w konstruktorze).
     * 
     * @return domyœlny kod obiektu Palio
     */
    protected String getDefaultPalioObjectCode() {
	// Default code is the process prefix plus ".view". For example, prefix "orders" gives
	// "orders.view".
	return getProcess().getPrefix() + "." + VIEW_OBJECT_CODE_SUFFIX;
    }

    /**
     * Wykonuje obiekt przegl¹dania zleceñ w przegl¹darce.
     * 
     * @param instanceId
     *            id instancji?
     * @param infoMessage
     *            komunikat informacyjny
     * @param errorMessage
     *            komunikat b³êda
     * 
     * @throws PalioException
     *             wyj¹tek ogólny Palio
     * @throws HetmanException
     *             wyj¹tek b³êdu Hetmana
     */
    public void execute(Object instanceId, String infoMessage, String errorMessage) throws PalioException, HetmanException {
	// Only NoSuchObjectException is translated. Other exceptions from the view object propagate
	// unchanged.
	try {
	    super.execute(instanceId, infoMessage, errorMessage);
	} catch (NoSuchObjectException ex) {
	    // nie ma obiektu procedury operacji view?
	    Logger.fatal(null, getProcess().getName(), PResources.get("Module.Hetman.Error.NoViewObject", ex.getObjectCode()), ex, true);
	    // A missing view object is logged as fatal and rethrown as HetmanException that keeps
	    // NoSuchObjectException as its cause.
	    throw new HetmanException(PResources.get("Module.Hetman.Error.NoViewObject", ex.getObjectCode()), ex);
	}
    }

}
