/*
 * Groups nested enums for tariff, charge state, mode and color, none of which carry numeric codes.
 */
package de.dordatia.homecharger.enums;

public class EnumTypes {

public enum Tariff{
	Solar,
	T1,
	T2
}

public enum ChargeState{
	Charging,
	Paused,
	Terminated,
	StandbyAuthorize,
	StandbyConnect,
	Idle,
	Error
}

public enum Mode{
	Remote,
	TempRemote,
	Time,
	Switch,
	HomeManager
}

public enum Color{
	Color_0,
	Color_1
}

	
}
