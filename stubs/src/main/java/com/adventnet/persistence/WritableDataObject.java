// Stand-in for the host framework's writable data object (see the README).
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
