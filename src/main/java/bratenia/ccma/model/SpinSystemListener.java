package bratenia.ccma.model;

/**
 * Told of every change to the spin systems of a simulation. The generic notices that
 * SpinSystemModel sends (systems, sites, bonds) are passed on to the spin-definition ones.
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

    default void valueChanged(final int systemIndex) { spinSystemChanged(systemIndex); }

    default void systemAdded(final int systemIndex) { spinSystemAdded(systemIndex); }

    default void systemRemoved(final int systemIndex) { spinSystemRemoved(systemIndex); }

    default void bondChanged(final int systemIndex, final int siteIndex) { spinDefAdded(systemIndex, siteIndex); }

    default void bondRemoved(final int systemIndex, final int siteIndex) { spinDefRemoved(systemIndex, siteIndex); }

    default void bondValueChanged(final int systemIndex, final int a, final int b) { couplingAdded(systemIndex, a, b); }

    default void bondLinked(final int systemIndex, final int a, final int b) { couplingRemoved(systemIndex, a, b); }

    default void bondWeightChanged(final int systemIndex, final int a, final int b) { couplingChanged(systemIndex, a, b); }

    default void siteValueChanged(final int systemIndex, final int siteIndex) { spinDefChanged(systemIndex, siteIndex); }

    default void siteWeightChanged(final int systemIndex, final int siteIndex) { spinDefWidthChanged(systemIndex, siteIndex); }

    default void siteAuxChanged(final int systemIndex, final int siteIndex) { spinDefShiftChanged(systemIndex, siteIndex); }

    default void bondPropertyChanged(final int systemIndex, final int siteIndex, final int splitIndex) { splitChanged(systemIndex, siteIndex, splitIndex); }

    default void siteFlagChanged(final int systemIndex, final int siteIndex, final int value) { spinDefChanged(systemIndex, siteIndex); }

    default void sitePropertyChanged(final int systemIndex, final int siteIndex, final int propIndex) { spinDefChanged(systemIndex, siteIndex); }
}
