/*
 * Stand-in for the PAX NeptuneLite DAL interface: only the member the library calls.
 */
package com.pax.dal;

import com.pax.dal.entity.EPedType;

public interface IDAL {
    IPed getPed(EPedType type);
}
