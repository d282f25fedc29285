package edu.nornedor.cynergy.location.api.country;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.kuali.rice.core.api.exception.RiceIllegalArgumentException;
import org.kuali.rice.location.api.country.Country;

/**
 * <p>The CynergyCountryConverterService is a service that provides conversions between various
 * (official) country code transformations (such as between ISO & FIPS).
 * </p>
 *
 */
@WebService(name = "CynergyCountryConverterService", targetNamespace = "http://rice.kuali.org/location/v2_0")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public interface CynergyCountryConverterService {

	/**
	 * Gets the ISO country equivalent for the given FIPS country code.
	 * 
	 * <p>
	 * Throws a RiceIllegalArgumentException if the given fipsCountryCode is invalid
	 * (null).
	 * </p>
	 * 
	 * <p>
	 * Returns <code>null</code> if the given fipsCountryCode does not correspond
	 * to a country.
	 * </p>
	 * 
	 * @param fipsCountryCode
	 * @return the ISO country equivalent for the given FIPS country code.
	 * @throws RiceIllegalArgumentException if the given fipsCountryCode is invalid
	 * (null).
	 */
    @WebMethod(operationName = "getISOCountry")
    public @WebResult(name = "isoCountry")
    Country getISOCountry(@WebParam(name = "fipsCountryCode") String fipsCountryCode) throws RiceIllegalArgumentException;

	/**
	 * Gets the FIPS country equivalent for the given ISO country code.
	 * 
	 * <p>
	 * Throws a RiceIllegalArgumentException if the given ISO country code is invalid
	 * </p>
	 * 
	 * <p>
	 * Returns an empty country set if the given ISO country code does not
	 * correspond to a country.
	 * </p>
	 * 
	 * @param isoCountryCode
	 * @return the FIPS country equivalent for the given ISO country code.
	 * @throws RiceIllegalArgumentException if the given isoCountryCode is invalid
	 * (null).
	 */
    @WebMethod(operationName = "getFIPSCountries")
    @XmlElementWrapper(name = "fipsCountries", required = false)
    @XmlElement(name = "fipsCountry", required = false)
    public @WebResult(name = "fipsCountries") 
    List<Country> getFIPSCountries(@WebParam(name = "isoCountryCode") String isoCountryCode) throws RiceIllegalArgumentException;

}
