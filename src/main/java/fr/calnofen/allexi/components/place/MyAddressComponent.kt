/*
 * Mutable address holder whose string fields default to empty and whose street and city each
 * default to a new MyComponent.
 */
package fr.calnofen.allexi.components.place

data class MyAddressComponent(
    var streetNumber: String = "",

    var postalCode: String = "",

    var country: String = "",

    var countryCode: String = "",

    var plusCode: String = "",

    var street: MyComponent = MyComponent(),

    var city: MyComponent = MyComponent()
)
