description Today's menu
page Menu
cell Table {table}, today: soup of the day, bread and a drink, all for 9 euros. Ask for the vegetarian soup.|Served from noon to three|pen #FFFFFF fill #2E5C8A
cell Dessert of the day|Apple pie with cream|pen #202020 fill #F2D16B -> page Dessert
label Your table: {table}
edit table Table number
tab Prices
label Prices for table {table}, in euros:
table prices Dish|Small cup|Medium cup|Large cup|Family size|Notes
row Soup of the day|4.50|6.00|7.50|15.00|vegetarian on request
row Apple pie with cream|3.00|4.00|5.00|12.00|
wide
page Dessert
label Apple pie with cream, 4 euros.
button Back -> back
