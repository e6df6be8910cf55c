package bratenia.ccma.model;

/**
 * Told of every change to the spin systems of a simulation. The default notices (a system added or
 * removed, a definition's flag or property changed) are passed on to the spin-system and
 * spin-definition ones.
 */
public interface SpinSystemListener
{
    void spinSystemAdded(int spinsysId);

    void spinSystemRemoved(int spinsysId);

    void spinSystemChanged(int spinsysId);

    void spinDefAdded(int spinsysId, int spinDefId);

    void spinDefRemoved(int spinsysId, int spinDefId);

    void spinDefChanged(int spinsysId, int spinDefId);

    void spinDefShiftChanged(int spinsysId, int spinDefId);

    void spinDefWidthChanged(int spinsysId, int spinDefId);

    void splitAdded(int spinsysId, int spinDefId, int splitId);

    void splitChanged(int spinsysId, int spinDefId, int splitId);

    void splitRemoved(int spinsysId, int spinDefId, int splitId);

    void couplingAdded(int spinsysId, int spinDefId, int coupledSpinDefId);

    void couplingRemoved(int spinsysId, int spinDefId, int coupledSpinDefId);

    void couplingChanged(int spinsysId, int spinDefId, int coupledSpinDefId);

    default void systemAdded(final int systemIndex) { spinSystemAdded(systemIndex); }

    default void systemRemoved(final int systemIndex) { spinSystemRemoved(systemIndex); }

    default void siteFlagChanged(final int systemIndex, final int siteIndex, final int value) { spinDefChanged(systemIndex, siteIndex); }

    default void sitePropertyChanged(final int systemIndex, final int siteIndex, final int propIndex) { spinDefChanged(systemIndex, siteIndex); }
}
